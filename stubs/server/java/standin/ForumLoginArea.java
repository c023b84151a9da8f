package standin;

import com.alibaba.fastjson.JSONObject;

/**
 * The forum login services of the app's server, for both forum APIs (pref forum_cookie_host and
 * forum_register_host). The app sends data=URLenc(Base64(RC4(rc4key, {account, host, bintype
 * [, username]})))&sid=...; the reply is Base64(RC4(rc4key, json)).
 * GET http://service.example/i/forumcookie?act=cookie: the account's forum member gets a new forum
 * login: {code 200, sid, auth_code, ip}; an account with no forum member is a visitor: {code 201}.
 * GET http://service.example/i/forumregister?act=register: makes the account's forum member named
 * username: {status true, code 200}; a name taken: {status false, code 202}.
 * Only the account the session logged in as is answered; any other account, or any account from a
 * session that never logged in, gets code 403.
 */
final class ForumLoginArea {

    private final StandInServer server;

    ForumLoginArea(StandInServer server) {
        this.server = server;
        server.router().add("service.example", "/i/forumcookie", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) throws Exception {
                return answer(req, false);
            }
        });
        server.router().add("service.example", "/i/forumregister", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) throws Exception {
                return answer(req, true);
            }
        });
    }

    private Router.Reply answer(Router.Request req, boolean register) {
        State.Session session = server.state().session(req.param("sid"));
        JSONObject in = server.sessionData(req);
        if (session == null || in == null) {
            return Router.Reply.status(403, "no session");
        }
        String account = in.getString("account");
        JSONObject out = new JSONObject(true);
        ForumData forum = ForumData.of(server);
        if (account == null || account.isEmpty() || !account.equalsIgnoreCase(session.account)) {
            out.put("status", false);
            out.put("code", 403);
        } else if (register) {
            boolean made = forum.register(account, in.getString("username")) != null;
            out.put("status", made);
            out.put("code", made ? 200 : 202);
        } else {
            JSONObject member = forum.memberByAccount(account);
            if (member == null) {
                out.put("code", 201);
            } else {
                ForumData.Login login = forum.login(member.getIntValue("uid"));
                out.put("code", 200);
                out.put("sid", login.sid);
                out.put("auth_code", login.auth);
                out.put("ip", "127.0.0.1");
            }
        }
        return Router.Reply.text(Crypto.rc4Encode(session.rc4key, out.toJSONString()));
    }
}
