package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the discover pages' servers, from the data file's "discover":
 * GET http://cms.example/xiaomei/libao_list/GAME_.html → {libao_list:[gift]} (gift = a "gifts" item
 *   with its remaining count "rcount" as now).
 * GET http://giftcode.example/negs_interface/get_libao_code.action?libaoId=&data=D&sid= and
 *   .../get_my_libao_code.action?game=&data=D&sid=, D = Base64(RC4(session rc4key, {account})):
 *   a 领号 gift gives a new code (gift "code" + number, rcount less one) once per account and gift and
 *   the same code again after; none left → {status:"领光"}. A 淘号 gift hands out its least-fetched
 *   code with {fetch_count}. My codes → {my_code_list:[gift + libao_code]}.
 * GET http://games.example/recommend/goodgame.html → "good_games"; /deck/index.json → "deck_index";
 *   /deck/list/NAME.json → "deck_lists".NAME; /apk/NAME.apk → a small zip.
 * GET http://portal.example/webapp/*, http://games.example/deck/page/* → a page with the link
 *   contract (url://GoBack, share, images).
 */
final class DiscoverArea {

    private final StandInServer server;
    private final JSONObject data;
    /** "account#giftId" → the code given. */
    private final Map<String, String> given = new ConcurrentHashMap<String, String>();
    /** code → times fetched by 淘号. */
    private final Map<String, Integer> fetched = new ConcurrentHashMap<String, Integer>();

    DiscoverArea(final StandInServer server) {
        this.server = server;
        JSONObject d = server.data().getJSONObject("discover");
        this.data = d == null ? new JSONObject() : d;
        Router r = server.router();
        r.add("cms.example", "/xiaomei/libao_list/*", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                String game = req.path.substring(req.path.lastIndexOf('/') + 1).replace("_.html", "");
                JSONArray list = new JSONArray();
                for (JSONObject gift : gifts()) {
                    if (game.equals(gift.getString("gameId"))) {
                        list.add(gift);
                    }
                }
                return Router.Reply.json(new JSONObject().fluentPut("libao_list", list));
            }
        });
        r.add("giftcode.example", "/negs_interface/get_libao_code.action", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                return Router.Reply.json(getCode(account(req), req.param("libaoId")));
            }
        });
        r.add("giftcode.example", "/negs_interface/get_my_libao_code.action", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                String account = account(req);
                if (account == null) {
                    return Router.Reply.status(403, "no session");
                }
                JSONArray mine = new JSONArray();
                for (JSONObject gift : gifts()) {
                    String code = given.get(account + "#" + gift.getString("id"));
                    if (code != null && String.valueOf(req.param("game")).equals(gift.getString("gameId"))) {
                        mine.add(((JSONObject) gift.clone()).fluentPut("libao_code", code));
                    }
                }
                return Router.Reply.json(new JSONObject().fluentPut("my_code_list", mine));
            }
        });
        r.add("games.example", "/recommend/goodgame.html", json("good_games"));
        r.add("games.example", "/deck/index.json", json("deck_index"));
        r.add("games.example", "/deck/list/*", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                String name = req.path.substring("/deck/list/".length()).replace(".json", "");
                Object list = data.getJSONObject("deck_lists").get(name);
                return list == null ? Router.Reply.status(404, "no deck list " + name) : Router.Reply.json(list);
            }
        });
        // Unlike a real APK, the package served here is a plain zip with a single
        // AndroidManifest.xml entry that holds the request path as UTF-8 text. It has no compiled
        // manifest, code or signature, so it can test a download but cannot be installed.
        r.add("games.example", "/apk/*", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) throws Exception {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(bytes);
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(req.path.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.close();
                return new Router.Reply(200, "application/vnd.android.package-archive", bytes.toByteArray());
            }
        });
        // Every path under these two hosts gets the same generated HTML in place of real page
        // content: a title and text of host plus path, a back link, a share link and one image.
        // The image is one of ten fixed URLs, chosen by the path's hash; for example, a floorMod
        // of 3 gives page3.png.
        Router.Handler page = new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                String img = "http://images.example/standin/page" + Math.floorMod(req.path.hashCode(), 10) + ".png";
                return Router.Reply.text("<html><head><title>" + req.host + req.path + "</title></head><body>"
                        + "<p>" + req.host + req.path + "</p><a href=\"url://GoBack\">返回</a> "
                        + "<a href=\"url://yixin_share;" + req.path + ";分享;" + img + ";http://" + req.host
                        + req.path + "\">分享</a><img src=\"" + img + "\"/>"
                        + "<script>function getAllImg(){var s=[];var a=document.getElementsByTagName('img');"
                        + "for(var i=0;i<a.length;i++)s.push(a[i].src);"
                        + "location.href=a[0].src+';ImageList='+s.join(',');}</script></body></html>",
                        "text/html; charset=utf-8");
            }
        };
        r.add("portal.example", "/webapp/*", page);
        r.add("games.example", "/deck/page/*", page);
    }

    private Router.Handler json(final String key) {
        return new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                Object value = data.get(key);
                return value == null ? Router.Reply.status(404, "no " + key) : Router.Reply.json(value);
            }
        };
    }

    private JSONObject[] gifts() {
        JSONArray list = data.getJSONArray("gifts");
        JSONObject[] out = new JSONObject[list == null ? 0 : list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.getJSONObject(i);
        }
        return out;
    }

    /** The account in the request's encrypted data, or null. */
    private String account(Router.Request req) {
        JSONObject json = server.sessionData(req);
        String account = json == null ? null : json.getString("account");
        return account == null || account.isEmpty() ? null : account;
    }

    private synchronized JSONObject getCode(String account, String giftId) {
        JSONObject reply = new JSONObject(true);
        JSONObject gift = null;
        for (JSONObject g : gifts()) {
            if (g.getString("id").equals(giftId)) {
                gift = g;
            }
        }
        if (account == null || gift == null) {
            return reply.fluentPut("status", account == null ? "未登录" : "没有这个礼包");
        }
        if ("淘号".equals(gift.getString("status"))) {
            String best = null;
            for (int n = 1; n <= gift.getIntValue("count"); n++) {
                String code = gift.getString("code") + n;
                if (best == null || count(code) < count(best)) {
                    best = code;
                }
            }
            if (best == null) {
                return reply.fluentPut("status", "领光");
            }
            fetched.put(best, count(best) + 1);
            return reply.fluentPut("libao_code", best).fluentPut("fetch_count", count(best));
        }
        String key = account + "#" + giftId;
        String code = given.get(key);
        if (code == null) {
            int left = gift.getIntValue("rcount");
            if (left <= 0) {
                return reply.fluentPut("status", "领光");
            }
            gift.put("rcount", left - 1);
            code = gift.getString("code") + (gift.getIntValue("count") - left + 1);
            given.put(key, code);
        }
        return reply.fluentPut("libao_code", code).fluentPut("status", "成功");
    }

    private int count(String code) {
        Integer n = fetched.get(code);
        return n == null ? 0 : n;
    }
}
