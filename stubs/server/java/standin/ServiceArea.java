/*
 * Serves the customer-service endpoints from in-memory state. The constructor registers the chat
 * actions on the server's VipArea action table and the HTTP routes on its Router, and records the
 * instance in a static map so that of(server) can find it. Chat messages are kept in one list per
 * account and manager, keyed by the manager's id whether the request named it by id or by workid;
 * the manager's messages start unread, and fetching the newest page marks all of them read. An
 * upload needs a token from the token route, and the first upload that carries the token uses it
 * up. A question token maps to an account, which the ask, submit, detail and upload routes then
 * use.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Customer service: the game-manager chat server, the upload (NOS) store, the question service and
 * the hotline and help-bot pages. Every request names the account by data=Base64(RC4(rc4key of the
 * sid, {"account"})). A manager id ("kf") may be the data file's managers[].id or its workid.
 * On chat_url (http://service.example/i/chat?action=...&game=&sid=&data=):
 *  getKfList(&page=&limit= | &kf=) → {code, data[profile]}, profile = manager + service.profiles[id];
 *  bindKf(&kf=) → {code, state, admin, urs}; callPhone → {code, phone} of the bound manager;
 *  getMessageList(&kf=&lastId=&limit=&unread=) → {code, chat[] oldest first {id, content, time, direction
 *  (0 = from the manager), type NOL|PEN, key}}: unread=1 the manager's unread ones, else the newest
 *  limit before lastId; the manager's messages handed out become read, all of them with the newest page;
 *  sendMessage(&kf=&type=&key=&content=) keeps it → {code, id, time, hasunread};
 *  evaluate(&kf=&content=&star=1..5&answer2=&answer3=) → {code}.
 * The manager side is a person: {@link #addManagerMessage} adds what the manager writes (or a PEN
 * evaluation invite); in a run, GET http://service.example/i/kf/say?account=&kf=&type=NOL|PEN&text= does
 * the same. Nothing answers by itself. Chat text is Base64(RC4(lower(MD5(lower(user part of
 * the account)+salt)), text)), the salt as the app's code writes it.
 * On vip_dynamic_url (http://service.example/i/vipdynamic?action=...): getDynamic(&kf=&lastId=&limit=) →
 * {code, data[] newest first, ids below lastId (-1 = from the newest)}; vote(&fid=&op=add) → {code, votecount}.
 * GET http://service.example/i/nostoken → {code, host, token, objectName, bucketName}; POST
 * http://nos.example/BUCKET/OBJECT with header x-nos-token of an issued token keeps the file, GET serves it.
 * Questions: GET /csa/token?data=&sid= (data {account, pid}) → Base64(RC4(rc4key, {status, que_token}));
 * GET /csa/questions?data=&sid= (data {account, act get_qnum|get_qlist, page, num_per_page}) → {status,
 * data{data}}; /csa/ask?type=&token= a form page (its link asks for a picture with upload_url) and
 * /csa/ask/submit?token=&type=&content= keeps the question; /csa/detail?token=&qid=; POST /csa/upload
 * (multipart "upload!", cookie sid) → {code 200, imageId}. /jl/chatbot (with askSpirit) and
 * portal.example/hotline/GAME.html: pages.
 * Data: the data file's "service" {profiles{id: {gender, pic, mypic[], ...}}, dynamics{id: [...]}}.
 */
public final class ServiceArea {

    private static final Map<StandInServer, ServiceArea> AREAS = new ConcurrentHashMap<StandInServer, ServiceArea>();

    static final String CHAT_SALT = "CHAT_KEY_SALT_PLACEHOLDER";

    private final StandInServer server;
    private final JSONObject data;
    private final AtomicInteger ids = new AtomicInteger(1000);
    /** "account#managerId" → messages in order. */
    private final Map<String, List<JSONObject>> chats = new ConcurrentHashMap<String, List<JSONObject>>();
    private final List<JSONObject> evaluations = new ArrayList<JSONObject>();
    /** "account#fid" of every vote. */
    private final Map<String, Boolean> votes = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, String> uploadTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** que_token → account; the account's questions. */
    private final Map<String, String> questionTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, List<JSONObject>> questions = new ConcurrentHashMap<String, List<JSONObject>>();

    ServiceArea(StandInServer server) {
        this.server = server;
        AREAS.put(server, this);
        JSONObject d = server.data().getJSONObject("service");
        data = d == null ? new JSONObject() : d;
        VipArea vip = server.vip;
        vip.action("getKfList", this::kfList);
        vip.action("bindKf", this::bind);
        vip.action("callPhone", this::callPhone);
        vip.action("getMessageList", this::messageList);
        vip.action("sendMessage", this::send);
        vip.action("evaluate", this::evaluate);
        server.router().add("service.example", "/i/vipdynamic", req -> "vote".equals(req.param("action"))
                ? vote(req) : dynamics(req));
        server.router().add("service.example", "/i/kf/say", req -> req.param("account") == null
                || manager(req.param("kf")) == null ? fail(400, "account and kf needed")
                : Router.Reply.json(addManagerMessage(req.param("account"), req.param("kf"),
                        req.param("type") == null ? "NOL" : req.param("type"),
                        req.param("text") == null ? "" : req.param("text"))));
        server.router().add("service.example", "/i/nostoken", req -> nosToken());
        server.router().add("nos.example", "/*", this::nos);
        server.router().add("service.example", "/csa/token", this::questionToken);
        server.router().add("service.example", "/csa/questions", this::questionQuery);
        server.router().add("service.example", "/csa/ask", this::askPage);
        server.router().add("service.example", "/csa/ask/submit", this::askSubmit);
        server.router().add("service.example", "/csa/detail", this::detailPage);
        server.router().add("service.example", "/csa/upload", this::upload);
        server.router().add("service.example", "/jl/chatbot", req -> page("客服精灵",
                "<div id='log'></div><script>function askSpirit(q){var d=document.getElementById('log');"
                + "d.innerHTML+='<p>问：'+q+'</p><p>答：您的问题已记录，请在提问中描述详情。</p>';}</script>"));
        server.router().add("portal.example", "/hotline/*", req -> page("客服热线",
                "<p>游戏 " + req.path.substring("/hotline/".length()).replace(".html", "")
                + " 在线客服</p><p>服务时间 9:00-21:00</p>"));
    }

    // ---- accessors for tests and runs ----

    /** The area of a running server. */
    public static ServiceArea of(StandInServer server) {
        return AREAS.get(server);
    }

    /** The manager kf writes text (type "NOL") or sends the evaluation invite (type "PEN") to the account. */
    public JSONObject addManagerMessage(String account, String kf, String type, String text) {
        return keep(account, kf, 0, type, encode(account, text), "");
    }

    /** The chat of account and manager kf, each message with its "text" decoded. */
    public List<JSONObject> chat(String account, String kf) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject m : list(account, kf)) {
            JSONObject copy = (JSONObject) m.clone();
            copy.put("text", decode(account, m.getString("content")));
            out.add(copy);
        }
        return out;
    }

    public List<JSONObject> evaluations() {
        synchronized (evaluations) {
            return new ArrayList<JSONObject>(evaluations);
        }
    }

    /** The bytes uploaded to nos.example at "bucket/object", or null. */
    public byte[] file(String path) {
        return files.get(path);
    }

    public List<JSONObject> questions(String account) {
        List<JSONObject> l = questions.get(account);
        return l == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(l);
    }

    static String chatKey(String account) {
        String urs = account;
        int at = urs.indexOf("@163.");
        if (at != -1) {
            urs = urs.substring(0, at);
        }
        return Crypto.md5(urs.trim().toLowerCase() + CHAT_SALT).toLowerCase();
    }

    public static String encode(String account, String text) {
        return Crypto.rc4Encode(chatKey(account), text);
    }

    public static String decode(String account, String content) {
        return Crypto.rc4Decode(chatKey(account), content);
    }

    // ---- the chat server ----

    private String account(Router.Request req) {
        JSONObject sent = server.sessionData(req);
        String a = sent == null ? null : sent.getString("account");
        return a == null || a.isEmpty() ? null : a;
    }

    private static Router.Reply fail(int code, String msg) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("msg", msg);
        return Router.Reply.json(r);
    }

    private static Router.Reply ok(Object... kv) {
        JSONObject r = new JSONObject(true);
        r.put("code", 200);
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        return Router.Reply.json(r);
    }

    /** The data file's manager with this id or workid, or null. */
    private JSONObject manager(String kf) {
        JSONArray ms = server.data().getJSONArray("managers");
        for (int i = 0; kf != null && ms != null && i < ms.size(); i++) {
            JSONObject m = ms.getJSONObject(i);
            if (kf.equals(m.getString("id")) || kf.equals(m.getString("workid"))) {
                return m;
            }
        }
        return null;
    }

    private JSONObject profile(JSONObject m) {
        JSONObject p = new JSONObject(true);
        JSONObject extra = data.getJSONObject("profiles") == null ? null
                : data.getJSONObject("profiles").getJSONObject(m.getString("id"));
        p.put("workid", m.getString("workid"));
        p.put("star", m.get("star"));
        p.put("onlineStatus", server.state().managerStatus(m.getString("id")));
        if (extra != null && extra.containsKey("mypic")) {
            p.put("mypic", extra.get("mypic"));
        }
        JSONObject info = new JSONObject(true);
        info.put("nick", m.getString("nick"));
        info.put("phone", m.getString("phone"));
        if (extra != null) {
            for (Map.Entry<String, Object> e : extra.entrySet()) {
                if (!e.getKey().equals("mypic")) {
                    info.put(e.getKey(), e.getValue());
                }
            }
        }
        p.put("info", info);
        return p;
    }

    private Router.Reply kfList(Router.Request req) {
        if (account(req) == null) {
            return fail(400, "unknown session or account");
        }
        JSONArray out = new JSONArray();
        JSONArray ms = server.data().getJSONArray("managers");
        if (req.param("kf") != null) {
            JSONObject m = manager(req.param("kf"));
            if (m != null) {
                out.add(profile(m));
            }
        } else {
            int limit = parse(req.param("limit"), 30);
            int skip = parse(req.param("page"), 0) * limit;
            for (int i = 0; ms != null && i < ms.size() && out.size() < limit; i++) {
                if (String.valueOf(ms.getJSONObject(i).get("game")).equals(req.param("game")) && skip-- <= 0) {
                    out.add(profile(ms.getJSONObject(i)));
                }
            }
        }
        return ok("data", out);
    }

    private Router.Reply bind(Router.Request req) {
        String account = account(req);
        JSONObject m = manager(req.param("kf"));
        if (account == null || m == null || !String.valueOf(m.get("game")).equals(req.param("game"))) {
            return fail(400, "unknown account or manager");
        }
        String bound = server.state().vipManager(account, req.param("game"));
        if (bound != null && !bound.isEmpty() && !bound.equals(m.getString("id"))) {
            return ok("state", false, "admin", bound, "urs", account);
        }
        server.state().setVip(account, req.param("game"), m.getString("id"));
        return ok("state", true, "admin", m.getString("id"), "urs", account);
    }

    private Router.Reply callPhone(Router.Request req) {
        String account = account(req);
        JSONObject user = server.user(account);
        JSONObject m = account == null ? null : manager(server.state().vipManager(account, req.param("game")));
        if (m == null || user == null || !user.getBooleanValue("hasCallPhone")) {
            return fail(403, "no manager to call");
        }
        return ok("phone", m.getString("phone"));
    }

    private List<JSONObject> list(String account, String kf) {
        JSONObject m = manager(kf);
        String key = account + "#" + (m == null ? kf : m.getString("id"));
        List<JSONObject> l = chats.get(key);
        if (l == null) {
            chats.putIfAbsent(key, new ArrayList<JSONObject>());
            l = chats.get(key);
        }
        return l;
    }

    private JSONObject keep(String account, String kf, int direction, String type, String content, String key) {
        JSONObject msg = new JSONObject(true);
        msg.put("id", ids.incrementAndGet());
        msg.put("content", content);
        msg.put("time", System.currentTimeMillis());
        msg.put("direction", direction);
        msg.put("type", type);
        msg.put("key", key);
        msg.put("read", direction != 0);
        List<JSONObject> l = list(account, kf);
        synchronized (l) {
            l.add(msg);
        }
        return msg;
    }

    private Router.Reply messageList(Router.Request req) {
        String account = account(req);
        if (account == null || manager(req.param("kf")) == null) {
            return fail(400, "unknown account or manager");
        }
        boolean unread = "1".equals(req.param("unread"));
        int limit = parse(req.param("limit"), 20);
        int before = parse(req.param("lastId"), Integer.MAX_VALUE);
        List<JSONObject> l = list(account, req.param("kf"));
        JSONArray chat = new JSONArray();
        synchronized (l) {
            if (!unread && before == Integer.MAX_VALUE) {
                // the newest page is what the user opens the chat with: all is read from then on
                for (JSONObject m : l) {
                    m.put("read", true);
                }
            }
            for (int i = l.size() - 1; i >= 0 && (unread || chat.size() < limit); i--) {
                JSONObject m = l.get(i);
                if (unread ? !m.getBooleanValue("read") : m.getIntValue("id") < before) {
                    m.put("read", true);
                    JSONObject out = (JSONObject) m.clone();
                    out.remove("read");
                    chat.add(0, out);
                }
            }
        }
        return ok("chat", chat);
    }

    private Router.Reply send(Router.Request req) {
        String account = account(req);
        String content = req.param("content");
        if (account == null || manager(req.param("kf")) == null || content == null
                || decode(account, content) == null) {
            return fail(400, "unknown account or manager, or no content");
        }
        JSONObject msg = keep(account, req.param("kf"), 1, req.param("type") == null ? "NOL" : req.param("type"),
                content, req.param("key") == null ? "" : req.param("key"));
        boolean hasUnread = false;
        List<JSONObject> l = list(account, req.param("kf"));
        synchronized (l) {
            for (JSONObject m : l) {
                hasUnread |= !m.getBooleanValue("read");
            }
        }
        return ok("id", msg.get("id"), "time", msg.get("time"), "hasunread", hasUnread);
    }

    private Router.Reply evaluate(Router.Request req) {
        String account = account(req);
        int star = parse(req.param("star"), 0);
        if (account == null || manager(req.param("kf")) == null || star < 1 || star > 5) {
            return fail(400, "unknown account or manager, or stars not 1..5");
        }
        JSONObject e = new JSONObject(true);
        e.put("account", account);
        e.put("kf", manager(req.param("kf")).getString("id"));
        e.put("content", req.param("content"));
        e.put("star", star);
        e.put("answer2", req.param("answer2"));
        e.put("answer3", req.param("answer3"));
        synchronized (evaluations) {
            evaluations.add(e);
        }
        return ok();
    }

    // ---- the manager's dynamics ----

    private JSONArray dynamicsOf(JSONObject m) {
        JSONObject all = data.getJSONObject("dynamics");
        JSONArray l = all == null ? null : all.getJSONArray(m.getString("id"));
        return l == null ? new JSONArray() : l;
    }

    private Router.Reply dynamics(Router.Request req) {
        String account = account(req);
        JSONObject m = manager(req.param("kf"));
        if (account == null || m == null || !"getDynamic".equals(req.param("action"))) {
            return fail(400, "unknown account, manager or action");
        }
        int lastId = parse(req.param("lastId"), -1);
        int limit = parse(req.param("limit"), 10);
        JSONArray out = new JSONArray();
        JSONArray l = dynamicsOf(m);
        for (int i = 0; i < l.size() && out.size() < limit; i++) {
            JSONObject d = l.getJSONObject(i);
            if (lastId == -1 || d.getIntValue("id") < lastId) {
                JSONObject copy = (JSONObject) d.clone();
                copy.put("admin", m.getString("id"));
                copy.put("hasvote", votes.containsKey(account + "#" + d.get("id")));
                out.add(copy);
            }
        }
        return ok("data", out);
    }

    private Router.Reply vote(Router.Request req) {
        String account = account(req);
        JSONArray ms = server.data().getJSONArray("managers");
        for (int i = 0; account != null && ms != null && i < ms.size(); i++) {
            JSONArray l = dynamicsOf(ms.getJSONObject(i));
            for (int j = 0; j < l.size(); j++) {
                JSONObject d = l.getJSONObject(j);
                if (String.valueOf(d.get("id")).equals(req.param("fid")) && "add".equals(req.param("op"))) {
                    if (votes.putIfAbsent(account + "#" + d.get("id"), true) == null) {
                        d.put("votecount", d.getIntValue("votecount") + 1);
                    }
                    return ok("votecount", d.getIntValue("votecount"));
                }
            }
        }
        return fail(400, "unknown account or item");
    }

    // ---- uploads ----

    private Router.Reply nosToken() {
        String token = Long.toHexString(Double.doubleToLongBits(Math.random()));
        String object = "chat/" + ids.incrementAndGet() + ".jpg";
        uploadTokens.put(token, object);
        return ok("host", "http://nos.example/gameservice/", "token", token, "objectName", object,
                "bucketName", "gameservice");
    }

    private Router.Reply nos(Router.Request req) {
        String path = req.path.substring(1);
        if ("POST".equals(req.method) || "PUT".equals(req.method)) {
            String token = req.headers.getFirst("x-nos-token");
            String object = token == null ? null : uploadTokens.remove(token);
            if (object == null || !path.equals("gameservice/" + object)) {
                return Router.Reply.status(403, "bad upload token");
            }
            files.put(path, req.body);
            return ok();
        }
        byte[] f = files.get(path);
        return f == null ? Router.Reply.status(404, "no object " + path) : new Router.Reply(200, "image/jpeg", f);
    }

    // ---- the question service ----

    private Router.Reply questionToken(Router.Request req) {
        JSONObject sent = server.sessionData(req);
        State.Session s = server.state().session(req.param("sid"));
        if (sent == null || sent.getString("account") == null) {
            return Router.Reply.status(400, "unknown session");
        }
        String token = Long.toHexString(Double.doubleToLongBits(Math.random()));
        questionTokens.put(token, sent.getString("account"));
        JSONObject r = new JSONObject(true);
        r.put("status", "true");
        r.put("que_token", token);
        return Router.Reply.text(Crypto.rc4Encode(s.rc4key, r.toJSONString()));
    }

    private Router.Reply questionQuery(Router.Request req) {
        JSONObject sent = server.sessionData(req);
        JSONObject r = new JSONObject(true);
        if (sent == null || sent.getString("account") == null) {
            r.put("status", "false");
            return Router.Reply.json(r);
        }
        List<JSONObject> qs = questions(sent.getString("account"));
        JSONObject inner = new JSONObject(true);
        if ("get_qnum".equals(sent.getString("act"))) {
            int replied = 0;
            for (JSONObject q : qs) {
                replied += q.getIntValue("replynum") > 0 ? 1 : 0;
            }
            JSONObject counts = new JSONObject(true);
            counts.put("reply_count", replied);
            counts.put("noreply_count", qs.size() - replied);
            inner.put("data", counts);
        } else {
            int per = sent.getIntValue("num_per_page") > 0 ? sent.getIntValue("num_per_page") : 10;
            int from = Math.max(sent.getIntValue("page") - 1, 0) * per;
            JSONArray page = new JSONArray();
            for (int i = qs.size() - 1 - from; i >= 0 && page.size() < per; i--) {
                page.add(qs.get(i));
            }
            inner.put("data", page);
        }
        r.put("status", "true");
        r.put("data", inner);
        return Router.Reply.json(r);
    }

    private Router.Reply askPage(Router.Request req) {
        String token = req.param("token");
        if (token == null || !questionTokens.containsKey(token)) {
            return page("提问", "<p>登录已过期，请重新进入</p>");
        }
        String cookies = java.net.URLEncoder.encode("{\"sid\":\"" + token + "\",\"cgi_ck\":\"" + token + "\"}", StandardCharsets.UTF_8);
        return page("提问", "<form action='/csa/ask/submit'><input type='hidden' name='token' value='" + token
                + "'><input type='hidden' name='type' value='" + req.param("type") + "'>"
                + "<textarea name='content'></textarea><input type='hidden' name='pics' id='pics'>"
                + "<a href='http://service.example/csa/pick?upload_url=http://service.example/csa/upload"
                + "&cookies=" + cookies + "&callback=addPic'>添加图片</a><input type='submit' value='提交'></form>"
                + "<script>function addPic(id){document.getElementById('pics').value+=id+',';}</script>");
    }

    private Router.Reply askSubmit(Router.Request req) {
        String account = req.param("token") == null ? null : questionTokens.get(req.param("token"));
        if (account == null || req.param("content") == null || req.param("content").isEmpty()) {
            return page("提问", "<p>提交失败</p>");
        }
        List<JSONObject> qs = questions.get(account);
        if (qs == null) {
            questions.putIfAbsent(account, new ArrayList<JSONObject>());
            qs = questions.get(account);
        }
        JSONObject q = new JSONObject(true);
        q.put("qid", ids.incrementAndGet());
        q.put("qtitle", req.param("content"));
        q.put("type", req.param("type"));
        q.put("pics", req.param("pics"));
        q.put("is_new", 1);
        q.put("replynum", 0);
        q.put("ispublish", 0);
        q.put("lasthandletime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
        qs.add(q);
        return page("提问", "<p>提交成功，问题编号 " + q.get("qid") + "</p>");
    }

    private Router.Reply detailPage(Router.Request req) {
        String account = req.param("token") == null ? null : questionTokens.get(req.param("token"));
        for (JSONObject q : account == null ? new ArrayList<JSONObject>() : questions(account)) {
            if (String.valueOf(q.get("qid")).equals(req.param("qid"))) {
                q.put("is_new", 0);
                return page("问题详情", "<h3>" + q.getString("qtitle") + "</h3><p>回复 " + q.get("replynum") + "</p>");
            }
        }
        return page("问题详情", "<p>没有这个问题</p>");
    }

    private Router.Reply upload(Router.Request req) {
        String cookie = req.headers.getFirst("Cookie");
        boolean known = false;
        for (String t : questionTokens.keySet()) {
            known |= cookie != null && cookie.contains("sid=" + t);
        }
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        if (!known || !body.contains("name=\"upload!\"")) {
            return fail(411, "no upload session or no file");
        }
        String id = "img" + ids.incrementAndGet();
        files.put("csa/" + id, req.body);
        return ok("imageId", id);
    }

    private static Router.Reply page(String title, String body) {
        return Router.Reply.text("<html><head><meta charset='utf-8'><title>" + title + "</title></head><body>"
                + body + "</body></html>", "text/html; charset=utf-8");
    }

    private static int parse(String s, int dflt) {
        try {
            return s == null || s.isEmpty() ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
