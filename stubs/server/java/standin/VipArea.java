package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The customer-service (VIP chat) server at the init's chat_url, http://service.example/i/chat?
 * Requests are chat_url + "action=NAME&..." and go to the handler of that action; later areas add
 * theirs with {@link #action}. Now:
 * action=checkVip&game=G&sid=S&data=URLenc(Base64(RC4(rc4key,{"account"}))) →
 * {code:200, urs, state:VIP?, admin:bound manager id, hasCallPhone, gm_info{onlineStatus}}.
 * VIP bindings start from the data file's users[].vip {game: manager id}, manager statuses from
 * managers[].onlineStatus; both live in {@link State}.
 */
final class VipArea {

    private final Map<String, Router.Handler> actions = new ConcurrentHashMap<String, Router.Handler>();
    private final StandInServer server;

    VipArea(StandInServer server) {
        this.server = server;
        JSONArray users = server.data().getJSONArray("users");
        for (int i = 0; users != null && i < users.size(); i++) {
            JSONObject vip = users.getJSONObject(i).getJSONObject("vip");
            if (vip != null) {
                for (Map.Entry<String, Object> e : vip.entrySet()) {
                    server.state().setVip(users.getJSONObject(i).getString("account"), e.getKey(),
                            String.valueOf(e.getValue()));
                }
            }
        }
        JSONArray managers = server.data().getJSONArray("managers");
        for (int i = 0; managers != null && i < managers.size(); i++) {
            JSONObject m = managers.getJSONObject(i);
            server.state().setManagerStatus(m.getString("id"), m.getString("onlineStatus"));
        }
        action("checkVip", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                return checkVip(req);
            }
        });
        server.router().add("service.example", "/i/chat", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) throws Exception {
                Router.Handler h = req.param("action") == null ? null : actions.get(req.param("action"));
                return h == null ? Router.Reply.status(404, "no action " + req.param("action")) : h.handle(req);
            }
        });
    }

    void action(String name, Router.Handler handler) {
        actions.put(name, handler);
    }

    private Router.Reply checkVip(Router.Request req) {
        JSONObject reply = new JSONObject(true);
        JSONObject sent = server.sessionData(req);
        String account = sent == null ? null : sent.getString("account");
        String game = req.param("game");
        if (account == null || account.isEmpty() || game == null) {
            reply.put("code", 400);
            reply.put("msg", "unknown session or account");
            return Router.Reply.json(reply);
        }
        String manager = server.state().vipManager(account, game);
        JSONObject user = server.user(account);
        reply.put("code", 200);
        reply.put("urs", account);
        reply.put("state", manager != null);
        reply.put("admin", manager == null ? "" : manager);
        reply.put("hasCallPhone", user != null && user.getBooleanValue("hasCallPhone"));
        JSONObject gmInfo = new JSONObject(true);
        gmInfo.put("onlineStatus", manager == null || manager.isEmpty() ? "OFFLINE"
                : server.state().managerStatus(manager));
        reply.put("gm_info", gmInfo);
        return Router.Reply.json(reply);
    }
}
