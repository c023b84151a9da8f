package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The account server. What it is sent is kept under the data's "account" key (made at start when
 * the data file has none: captchas by sid, avatars, feedback) and in "users" {account,
 * password_md5, nickname, avatar}:
 * GET http://service.example/i/captcha?sid=S → a 120×120 PNG: row 0 the target, four 30×30
 * symbols; rows 1-3 columns 0-2 nine 30×30 tiles. The answer, the 1-based tile numbers of the
 * target's symbols left to right ("3714"), is kept for the sid until the next captcha or a login.
 * GET http://service.example/i/login?data=URLenc(Base64(RSA_pub({account,pwd,logintype,platform,
 * eqid,rc4key,captcha})))&sid=S → Base64(RC4(rc4key, {logined,msg,[token,sid,avatar,nickname]}));
 * msg "验证码错误" when the captcha is not the one issued for S, "账号或密码错误" when the account
 * or password MD5 does not match.
 * GET http://service.example/i/logout?data=URLenc(Base64(RC4(rc4key,{account,token})))&sid=S →
 * {status}: true when the token is the account's, which is then dropped.
 * POST http://service.example/i/updateuser key=nickname|avatar&value=V&sid=S&account=A → {status,
 * msg}: the session must be logged in as A; an avatar (Base64 PNG) is kept and served at msg =
 * http://service.example/i/avatar/N.png.
 * GET http://cms.example/xiaomei/feedback?detail=URLenc(JSON{advice,os,other}[&urs=A]) → {code}.
 * The register pages: http://service.example/i/register.html (form → POST /i/register adds a
 * user), http://account.example/reg/reg_mob2_retake_pw.jsp (form → POST sets a new password),
 * http://assistant.example/law_protocol.html.
 */
final class AccountArea implements Router.Handler {

    private static final Color[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE, Color.MAGENTA,
            Color.CYAN, Color.BLACK, Color.PINK, new Color(128, 64, 0) };
    private final StandInServer server;
    private final JSONObject store;

    AccountArea(StandInServer server) {
        this.server = server;
        JSONObject s = server.data().getJSONObject("account");
        store = s == null ? new JSONObject() : s;
        server.data().put("account", store);
        for (String key : new String[] { "captchas", "avatars" }) {
            if (store.getJSONObject(key) == null) {
                store.put(key, new JSONObject());
            }
        }
        if (store.getJSONArray("feedback") == null) {
            store.put("feedback", new JSONArray());
        }
        for (String path : new String[] { "/i/captcha", "/i/login", "/i/logout", "/i/updateuser", "/i/avatar/*",
                "/i/register.html", "/i/register" }) {
            server.router().add("service.example", path, this);
        }
        server.router().add("cms.example", "/xiaomei/feedback", this);
        server.router().add("account.example", "/reg/*", this);
        server.router().add("assistant.example", "/law_protocol.html", this);
    }

    @Override
    public Router.Reply handle(Router.Request req) throws Exception {
        String p = req.path;
        if (p.equals("/i/captcha")) {
            return captcha(req);
        } else if (p.equals("/i/login")) {
            return login(req);
        } else if (p.equals("/i/logout")) {
            JSONObject q = server.sessionData(req);
            String account = q == null ? null : q.getString("account");
            boolean ok = server.state().tokenValid(account, q == null ? null : q.getString("token"));
            if (ok) {
                server.state().dropToken(account);
                server.state().session(req.param("sid")).account = null;
            }
            return Router.Reply.json(reply("status", ok));
        } else if (p.equals("/i/updateuser")) {
            return updateUser(req);
        } else if (p.startsWith("/i/avatar/")) {
            byte[] png = Crypto.unbase64(store.getJSONObject("avatars").getString(p.substring(10)));
            return png == null ? Router.Reply.status(404, "no avatar") : new Router.Reply(200, "image/png", png);
        } else if (req.host.equals("cms.example")) {
            String detail = req.param("detail");
            int urs = detail == null ? -1 : detail.indexOf("&urs=");
            JSONObject fb = JSON.parseObject(urs < 0 ? detail : detail.substring(0, urs));
            if (fb == null || fb.getString("advice") == null || fb.getString("advice").isEmpty()) {
                return Router.Reply.json(reply("code", 400));
            }
            fb.put("urs", urs < 0 ? null : detail.substring(urs + 5));
            store.getJSONArray("feedback").add(fb);
            return Router.Reply.json(reply("code", 200));
        }
        return page(req);
    }

    private Router.Reply captcha(Router.Request req) throws Exception {
        String sid = req.param("sid");
        if (server.state().session(sid) == null) {
            return Router.Reply.status(403, "no session " + sid);
        }
        List<Integer> tiles = new ArrayList<Integer>();
        for (int i = 0; i < 9; i++) {
            tiles.add(i);
        }
        Collections.shuffle(tiles); // tiles.get(n) = the symbol on tile n
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 120);
        for (int n = 0; n < 9; n++) {
            symbol(g, tiles.get(n), n % 3 * 30, 30 + n / 3 * 30);
        }
        List<Integer> picks = new ArrayList<Integer>(tiles.subList(0, 9));
        Collections.shuffle(picks);
        StringBuilder answer = new StringBuilder();
        for (int k = 0; k < 4; k++) {
            symbol(g, picks.get(k), k * 30, 0);
            answer.append(tiles.indexOf(picks.get(k)) + 1);
        }
        g.dispose();
        store.getJSONObject("captchas").put(sid, answer.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Router.Reply(200, "image/png", out.toByteArray());
    }

    /** Symbol s: its own colour, with a white square, disc or bar on it. */
    private static void symbol(Graphics2D g, int s, int x, int y) {
        g.setColor(COLORS[s]);
        g.fillRect(x, y, 30, 30);
        g.setColor(Color.WHITE);
        if (s % 3 == 0) {
            g.fillRect(x + 9, y + 9, 12, 12);
        } else if (s % 3 == 1) {
            g.fillOval(x + 7, y + 7, 16, 16);
        } else {
            g.fillRect(x + 4, y + 12, 22, 6);
        }
    }

    private Router.Reply login(Router.Request req) throws Exception {
        byte[] sealed = Crypto.unbase64(req.param("data"));
        if (sealed == null || sealed.length == 0) {
            return Router.Reply.status(400, "no data");
        }
        JSONObject q = JSON.parseObject(new String(Crypto.rsaDecrypt(sealed,
                server.data().getJSONObject("keys").getString("app_private")), StandardCharsets.UTF_8));
        String rc4key = q.getString("rc4key");
        String sid = req.param("sid");
        String issued = store.getJSONObject("captchas").getString(sid == null ? "" : sid);
        JSONObject user = server.user(q.getString("account"));
        JSONObject r = new JSONObject(true);
        r.put("logined", false);
        if (issued == null || !issued.equals(q.getString("captcha"))) {
            r.put("msg", "验证码错误");
        } else if (user == null || !user.getString("password_md5").equalsIgnoreCase(q.getString("pwd"))) {
            r.put("msg", "账号或密码错误");
        } else {
            String account = user.getString("account");
            store.getJSONObject("captchas").remove(sid);
            State.Session session = server.state().session(sid);
            if (session == null || !session.rc4key.equals(rc4key)) {
                session = server.state().newSession(q.getString("eqid"), rc4key, account);
            }
            session.account = account;
            r.put("logined", true);
            r.put("msg", "登录成功");
            r.put("token", server.state().issueToken(account));
            r.put("sid", session.sid);
            r.put("avatar", user.getString("avatar") == null ? "" : user.getString("avatar"));
            r.put("nickname", user.getString("nickname"));
        }
        return Router.Reply.text(Crypto.rc4Encode(rc4key, r.toJSONString()));
    }

    private Router.Reply updateUser(Router.Request req) {
        State.Session session = server.state().session(req.param("sid"));
        String account = req.param("account");
        JSONObject user = server.user(account);
        String key = req.param("key");
        String value = req.param("value");
        if (session == null || user == null || !account.equalsIgnoreCase(session.account) || value == null
                || value.isEmpty()) {
            return Router.Reply.json(reply("status", false));
        }
        JSONObject r = reply("status", true);
        if ("nickname".equals(key)) {
            user.put("nickname", value);
            r.put("msg", value);
        } else if ("avatar".equals(key) && Crypto.unbase64(value) != null) {
            String name = Crypto.md5(account + System.nanoTime()) + ".png";
            store.getJSONObject("avatars").put(name, value.replace(' ', '+'));
            user.put("avatar", "http://service.example/i/avatar/" + name);
            r.put("msg", user.getString("avatar"));
        } else {
            return Router.Reply.json(reply("status", false));
        }
        return Router.Reply.json(r);
    }

    /** The register, forgotten-password and protocol pages, and their forms. */
    private Router.Reply page(Router.Request req) {
        String account = req.param("account");
        String password = req.param("password");
        String title;
        String body;
        if (req.host.equals("assistant.example")) {
            title = "用户协议";
            body = "<p>使用本应用即表示同意本协议。</p>";
        } else if (req.method.equals("POST") && account != null && password != null && !password.isEmpty()) {
            JSONObject user = server.user(account);
            boolean register = req.path.equals("/i/register");
            if (register == (user != null)) {
                title = register ? "注册失败" : "找回密码失败";
                body = "<p>" + (register ? "账号已存在" : "账号不存在") + "</p>";
            } else {
                if (register) {
                    user = new JSONObject(true);
                    user.put("account", account);
                    user.put("nickname", account.split("@")[0]);
                    user.put("avatar", "");
                    server.data().getJSONArray("users").add(user);
                }
                user.put("password_md5", Crypto.md5(password));
                title = register ? "注册成功" : "密码已重设";
                body = "<p>" + account + "</p>";
            }
        } else {
            boolean register = req.host.equals("service.example");
            title = register ? "注册" : "找回密码";
            body = "<form method=\"post\" action=\"" + (register ? "/i/register" : req.path) + "\">"
                    + "<input name=\"account\" placeholder=\"账号\"><input name=\"password\" type=\"password\""
                    + " placeholder=\"" + (register ? "密码" : "新密码") + "\"><button>提交</button></form>";
        }
        return Router.Reply.text("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>", "text/html; charset=utf-8");
    }

    private static JSONObject reply(String key, Object value) {
        JSONObject r = new JSONObject(true);
        r.put(key, value);
        return r;
    }
}
