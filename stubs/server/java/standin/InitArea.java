/*
 * Registers two handlers. init decrypts the sealed request with the data file's app private key,
 * checks the account's token, and opens a session that keeps the device's rc4key. It then answers
 * with RC4-encoded JSON. apk answers any .apk path with an in-memory zip that holds only
 * version.txt, containing the init version, and counts each download.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The init server (StartActivity.INIT_URL_FORMAL) and the update apk.
 * GET http://init.example/negs/i/initbox?data=URLenc(Base64(RSA_pub(json)))&eqid=..&<channel>
 * with json {rc4key, eqid, account, token, device_*}: the device's rc4key is kept, a session (sid)
 * is made, and the reply is Base64(RC4(rc4key, {status, logined, sid, [avatar, nickname],
 * every key of the data file's "init", with "http"})).
 * GET http://portal.example/download/NAME.apk: a small zip made by the server.
 */
final class InitArea {

    private final StandInServer server;

    InitArea(StandInServer server) {
        this.server = server;
        server.router().add("init.example", "/negs/i/initbox", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) throws Exception {
                return init(req);
            }
        });
        server.router().add("portal.example", "/download/*", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) throws Exception {
                return apk(req);
            }
        });
    }

    private Router.Reply init(Router.Request req) throws Exception {
        byte[] sealed = Crypto.unbase64(req.param("data"));
        if (sealed == null || sealed.length == 0) {
            return Router.Reply.status(400, "no data");
        }
        String privateKey = server.data().getJSONObject("keys").getString("app_private");
        JSONObject request = JSON.parseObject(
                new String(Crypto.rsaDecrypt(sealed, privateKey), StandardCharsets.UTF_8));
        String rc4key = request.getString("rc4key");
        String eqid = request.getString("eqid");
        if (rc4key == null || rc4key.isEmpty() || eqid == null) {
            return Router.Reply.status(400, "no rc4key or eqid");
        }
        String account = request.getString("account");
        boolean logined = server.state().tokenValid(account, request.getString("token"));
        State.Session session = server.state().newSession(eqid, rc4key, logined ? account : null);

        JSONObject reply = new JSONObject(true);
        reply.put("status", true);
        reply.put("logined", logined);
        reply.put("sid", session.sid);
        if (logined) {
            JSONObject user = server.user(account);
            String avatar = user == null ? null : user.getString("avatar");
            String nickname = user == null ? null : user.getString("nickname");
            reply.put("avatar", avatar == null ? "" : avatar);
            reply.put("nickname", nickname == null ? "null" : nickname);
        }
        for (Map.Entry<String, Object> e : server.data().getJSONObject("init").entrySet()) {
            reply.put(e.getKey(), e.getValue());
        }
        return Router.Reply.text(Crypto.rc4Encode(rc4key, reply.toJSONString()));
    }

    private Router.Reply apk(Router.Request req) throws Exception {
        if (!req.path.endsWith(".apk")) {
            return Router.Reply.status(404, "no such file");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("version.txt"));
        zip.write(String.valueOf(server.data().getJSONObject("init").getString("version"))
                .getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        server.state().countApkDownload();
        return new Router.Reply(200, "application/vnd.android.package-archive", bytes.toByteArray());
    }
}
