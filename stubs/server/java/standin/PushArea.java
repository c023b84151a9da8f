package standin;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The push (pomelo) signature host at the init's http.pomelo_signature_host:
 * GET http://service.example/i/pomelo/signature?uuid=U →
 * [{status:"succeed"},{signature, nonce, expire_time}], signature = MD5(domain + key + U + nonce +
 * expire_time) with the init's pomelo_product_doamin and pomelo_product_key; kept per uuid.
 */
final class PushArea {

    PushArea(final StandInServer server) {
        server.router().add("service.example", "/i/pomelo/signature", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                String uuid = req.param("uuid");
                JSONArray reply = new JSONArray();
                JSONObject status = new JSONObject(true);
                reply.add(status);
                if (uuid == null || uuid.isEmpty()) {
                    status.put("status", "failed");
                    return Router.Reply.json(reply);
                }
                JSONObject init = server.data().getJSONObject("init");
                String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                String expire = String.valueOf(System.currentTimeMillis() + 24L * 3600 * 1000);
                String signature = Crypto.md5(init.getString("pomelo_product_doamin")
                        + init.getString("pomelo_product_key") + uuid + nonce + expire);
                server.state().putSignature(uuid, signature);
                status.put("status", "succeed");
                JSONObject sig = new JSONObject(true);
                sig.put("signature", signature);
                sig.put("nonce", nonce);
                sig.put("expire_time", expire);
                reply.add(sig);
                return Router.Reply.json(reply);
            }
        });
    }
}
