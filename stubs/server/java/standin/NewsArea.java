package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The news CMS and its comment service, from the data file's "news": {items:[..], comments:[..]}.
 * GET http://cms.example/xiaomei/news_list/GAME_TAG_SIZE_BEFORE_TYPE.html (empty fields match all)
 * → {head_img_list:[..] (banner items, only without BEFORE), news_list:[..]}: the items of that
 * game, with TAG in tagSet and TYPE in tagSortSet, id below BEFORE, newest first, SIZE at most;
 * an item is {id,title,tips,img,link,time,game,tags,tagSet,tagSortSet,category}.
 * GET http://cms.example/xiaomei/news/ID.html → the article page.
 * GET http://cms.example/comment/favour?newsid=&sid= → {code:200} (one like a sid, kept);
 * GET http://cms.example/comment/favour_num?newsid= → {code:200,data:[{commentCount,likeCount}]};
 * GET http://cms.example/comment/add?archiveId=&msg=&sid=&nickname=&head_img= → {code:200}, kept;
 * GET http://cms.example/comment/list?newsid=&maxid=&size= → {code:200,data:[{id,head_img,
 * nickname,time,msg}]}, ids below maxid, newest first.
 * GET http://images.example/ANY → a small generated PNG (?thumbnail=WxH sets its size).
 */
final class NewsArea {

    private final StandInServer server;
    private final JSONObject news;

    NewsArea(StandInServer server) {
        this.server = server;
        JSONObject data = server.data().getJSONObject("news");
        news = data == null ? new JSONObject() : data;
        for (String key : new String[] { "items", "comments", "likes" }) {
            if (news.get(key) == null) {
                news.put(key, new JSONArray());
            }
        }
        server.router().add("cms.example", "/xiaomei/news_list/*", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                return newsList(req);
            }
        });
        server.router().add("cms.example", "/xiaomei/news/*", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                return article(req);
            }
        });
        server.router().add("cms.example", "/comment/*", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                return comment(req);
            }
        });
        server.router().add("images.example", "/*", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) throws Exception {
                return image(req);
            }
        });
    }

    private JSONObject find(String id) {
        JSONArray items = news.getJSONArray("items");
        for (int i = 0; i < items.size(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private Router.Reply newsList(Router.Request req) {
        String name = req.path.substring(req.path.lastIndexOf('/') + 1);
        String[] f = name.endsWith(".html") ? name.substring(0, name.length() - 5).split("_", -1) : new String[0];
        if (f.length != 5 || f[2].isEmpty()) {
            return Router.Reply.status(404, "no such list " + name);
        }
        int size = Integer.parseInt(f[2]);
        long before = f[3].isEmpty() ? Long.MAX_VALUE : Long.parseLong(f[3]);
        List<JSONObject> list = new ArrayList<JSONObject>();
        List<JSONObject> heads = new ArrayList<JSONObject>();
        JSONArray items = news.getJSONArray("items");
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if ((f[0].isEmpty() || f[0].equals(item.getString("game")))
                    && (f[1].isEmpty() || item.getJSONArray("tagSet").contains(f[1]))
                    && (f[4].isEmpty() || item.getJSONArray("tagSortSet").contains(f[4]))) {
                if (item.getBooleanValue("banner")) {
                    heads.add(full(item));
                } else if (item.getLongValue("id") < before) {
                    list.add(full(item));
                }
            }
        }
        java.util.Comparator<JSONObject> newestFirst = new java.util.Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.getLongValue("id"), a.getLongValue("id"));
            }
        };
        list.sort(newestFirst);
        heads.sort(newestFirst);
        JSONObject reply = new JSONObject(true);
        reply.put("head_img_list", f[3].isEmpty() ? heads : new ArrayList<JSONObject>());
        reply.put("news_list", list.subList(0, Math.min(size, list.size())));
        return Router.Reply.json(reply);
    }

    /** An item as the CMS sends it: img, link, tags (tag names) and category filled in when absent. */
    private JSONObject full(JSONObject item) {
        JSONObject out = new JSONObject(true);
        out.putAll(item);
        out.remove("banner");
        String id = item.getString("id");
        if (!out.containsKey("img")) {
            out.put("img", "http://images.example/news/" + id + ".png");
        }
        if (!out.containsKey("link")) {
            out.put("link", "http://cms.example/xiaomei/news/" + id + ".html");
        }
        StringBuilder tags = new StringBuilder();
        JSONArray tagList = server.data().getJSONArray("tags");
        for (Object tag : item.getJSONArray("tagSet")) {
            for (int i = 0; tagList != null && i < tagList.size(); i++) {
                if (tagList.getJSONObject(i).getString("id").equals(tag)) {
                    tags.append(tags.length() == 0 ? "" : ",").append(tagList.getJSONObject(i).getString("name"));
                }
            }
        }
        out.put("tags", tags.toString());
        if (!out.containsKey("category")) {
            out.put("category", "");
        }
        return out;
    }

    private Router.Reply article(Router.Request req) {
        String name = req.path.substring(req.path.lastIndexOf('/') + 1);
        JSONObject item = find(name.replace(".html", ""));
        if (item == null) {
            return Router.Reply.status(404, "no such article " + name);
        }
        String id = item.getString("id");
        return Router.Reply.text("<html><head><meta charset=\"utf-8\"><title>" + item.getString("title")
                + "</title></head><body><h3>" + item.getString("title") + "</h3><p>" + item.getString("time")
                + "</p><img src=\"http://images.example/news/" + id + ".png\"><p>" + item.getString("tips")
                + "</p></body></html>", "text/html; charset=utf-8");
    }

    private Router.Reply comment(Router.Request req) {
        JSONObject reply = new JSONObject(true);
        String action = req.path.substring("/comment/".length());
        String newsId = "add".equals(action) ? req.param("archiveId") : req.param("newsid");
        if (newsId == null || find(newsId) == null) {
            reply.put("code", 404);
            reply.put("msg", "no such news");
            return Router.Reply.json(reply);
        }
        JSONArray comments = news.getJSONArray("comments");
        JSONArray likes = news.getJSONArray("likes");
        synchronized (news) {
            if ("favour".equals(action)) {
                String like = newsId + ";" + req.param("sid");
                if (!likes.contains(like)) {
                    likes.add(like);
                }
            } else if ("favour_num".equals(action)) {
                int likeCount = 0;
                int commentCount = 0;
                for (Object like : likes) {
                    likeCount += like.toString().startsWith(newsId + ";") ? 1 : 0;
                }
                for (int i = 0; i < comments.size(); i++) {
                    commentCount += newsId.equals(comments.getJSONObject(i).getString("newsid")) ? 1 : 0;
                }
                JSONObject counts = new JSONObject(true);
                counts.put("commentCount", commentCount);
                counts.put("likeCount", likeCount);
                JSONArray data = new JSONArray();
                data.add(counts);
                reply.put("data", data);
            } else if ("add".equals(action)) {
                if (req.param("msg") == null || req.param("msg").isEmpty()) {
                    reply.put("code", 400);
                    reply.put("msg", "empty comment");
                    return Router.Reply.json(reply);
                }
                int id = 1;
                for (int i = 0; i < comments.size(); i++) {
                    id = Math.max(id, comments.getJSONObject(i).getIntValue("id") + 1);
                }
                JSONObject c = new JSONObject(true);
                c.put("id", id);
                c.put("newsid", newsId);
                c.put("head_img", req.param("head_img"));
                c.put("nickname", req.param("nickname"));
                c.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                c.put("msg", req.param("msg"));
                comments.add(c);
            } else if ("list".equals(action)) {
                long maxId = req.param("maxid") == null ? Long.MAX_VALUE : Long.parseLong(req.param("maxid"));
                int size = req.param("size") == null ? 20 : Integer.parseInt(req.param("size"));
                JSONArray data = new JSONArray();
                for (int i = comments.size() - 1; i >= 0 && data.size() < size; i--) {
                    JSONObject c = comments.getJSONObject(i);
                    if (newsId.equals(c.getString("newsid")) && c.getLongValue("id") < maxId) {
                        data.add(c);
                    }
                }
                data.sort(new java.util.Comparator<Object>() {
                    @Override
                    public int compare(Object a, Object b) {
                        return Long.compare(((JSONObject) b).getLongValue("id"), ((JSONObject) a).getLongValue("id"));
                    }
                });
                reply.put("data", data);
            } else {
                return Router.Reply.status(404, "no such comment action " + action);
            }
        }
        reply.put("code", 200);
        return Router.Reply.json(reply);
    }

    /** A plain PNG, its colour from the path, its size from ?...thumbnail=WxH (else 120x80). */
    private Router.Reply image(Router.Request req) throws Exception {
        int w = 120;
        int h = 80;
        String q = req.query == null ? "" : req.query;
        int at = q.indexOf("thumbnail=");
        if (at >= 0) {
            String[] wh = q.substring(at + "thumbnail=".length()).split("[^0-9]+");
            if (wh.length >= 2) {
                w = Math.max(1, Math.min(1024, Integer.parseInt(wh[0])));
                h = Math.max(1, Math.min(1024, Integer.parseInt(wh[1])));
            }
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(0x808080 | (req.path.hashCode() & 0x7f7f7f));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, (x + y) % 16 < 2 ? 0xffffff : color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Router.Reply(200, "image/png", out.toByteArray());
    }
}
