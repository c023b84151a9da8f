package standin;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The CMS, from the data file's "games", "tags" and "game_configs":
 * GET http://cms.example/xiaomei/game_list.html → {game_list:[{id,name,tips,img,char,link,type}]}
 * GET http://cms.example/xiaomei/tag_list.html → {tag_list:[{id,name,game,sort}]}
 * GET http://cms.example/xiaomei/game_config/ID.html → {game_config:{发现:[..],客服:[..],论坛:[..]}}
 * where each item is {id,img,link,name,tips,type,detail{template},items[]}; an item's type is
 * the name of the group it sits in.
 */
final class CmsArea {

    private final StandInServer server;

    CmsArea(StandInServer server) {
        this.server = server;
        JSONObject configs = server.data().getJSONObject("game_configs");
        if (configs != null) {
            for (Object config : configs.values()) {
                for (Map.Entry<String, Object> group : ((JSONObject) config).entrySet()) {
                    typeItems(group.getKey(), (JSONArray) group.getValue());
                }
            }
        }
        server.router().add("cms.example", "/xiaomei/game_list.html", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                return list("game_list", "games");
            }
        });
        server.router().add("cms.example", "/xiaomei/tag_list.html", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                return list("tag_list", "tags");
            }
        });
        server.router().add("cms.example", "/xiaomei/game_config/*", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                return gameConfig(req);
            }
        });
    }

    private static void typeItems(String type, JSONArray items) {
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.containsKey("type")) {
                item.put("type", type);
            }
            typeItems(type, item.getJSONArray("items"));
        }
    }

    private Router.Reply list(String name, String dataKey) {
        JSONObject reply = new JSONObject(true);
        JSONArray list = server.data().getJSONArray(dataKey);
        reply.put(name, list == null ? new JSONArray() : list);
        return Router.Reply.json(reply);
    }

    private Router.Reply gameConfig(Router.Request req) {
        String name = req.path.substring(req.path.lastIndexOf('/') + 1);
        if (!name.endsWith(".html")) {
            return Router.Reply.status(404, "no such page");
        }
        String id = name.substring(0, name.length() - ".html".length());
        JSONObject configs = server.data().getJSONObject("game_configs");
        JSONObject config = configs == null ? null : configs.getJSONObject(id);
        if (config == null) {
            return Router.Reply.status(404, "no config for game " + id);
        }
        JSONObject reply = new JSONObject(true);
        reply.put("game_config", config);
        return Router.Reply.json(reply);
    }
}
