/*
 * Serves the older forum API from the shared ForumData, with one handler registered on both forum
 * hosts. Each request runs while holding the lock on that ForumData, so a page read never
 * interleaves with another request's write. The answer method dispatches on request_name. index,
 * forumdisplay, viewthread, space and search answer anyone; every other name first needs a member
 * found through the cookie, and gets code 501 without one. The cookie lookup takes the first
 * ';'-separated part that contains "sid=", so "PREsid=abc" looks up "abc". The builders turn
 * stored rows into reply objects and page them 20 at a time through ForumData.page and
 * ForumData.pages. viewthread counts a view before it reads the posts, and notice marks only the
 * page it returned as read.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The older forum API ("X") over the kept forum data ({@link ForumData}): GET/POST
 * http://HOST/mobile.php?request_name=... on the forum hosts; every reply carries result{code, desc}
 * (200 = done). The member is the one whose forum login the cookie "PREsid=SID" names (visitor if
 * none). request_name: index, forumdisplay (fid, page, filter=digest; sublist), viewthread (tid, page;
 * messages in HTML as the X3.2 area gives them, [img] as <img>), post (action=reply|newthread;
 * replysubmit/topicsubmit with formhash), my (item=favorites|threads|posts), notice
 * (filter=threads|systempm|friend), pm (filter=privatepm; uid; action=new|send|del, a send answering
 * code 490 with message "do_success"), user_center, space (uid), search (srchuid; searchid = that
 * uid, its pages with maxpage and threads).
 */
final class ForumXArea {

    private static final int PER_PAGE = 20;
    private final ForumData forum;

    ForumXArea(StandInServer server) {
        forum = ForumData.of(server);
        Router.Handler h = new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                synchronized (forum) {
                    return Router.Reply.json(answer(req));
                }
            }
        };
        server.router().add("mobile.forum.example", "/mobile.php", h);
        server.router().add("forum.example", "/mobile.php", h);
    }

    private static JSONObject result(int code, String desc) {
        JSONObject out = new JSONObject(true);
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("desc", desc);
        out.put("result", r);
        return out;
    }

    private int uid(Router.Request req) {
        String cookie = req.headers.getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                int eq = part.indexOf("sid=");
                if (eq >= 0) {
                    return forum.uidOf(part.substring(eq + 4).trim());
                }
            }
        }
        return 0;
    }

    private static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
    }

    private static String avatar(int uid) {
        return "http://images.example/standin/avatar" + uid + ".png";
    }

    private JSONObject answer(Router.Request req) {
        String name = String.valueOf(req.param("request_name"));
        int uid = uid(req);
        if (name.equals("index")) {
            return index();
        } else if (name.equals("forumdisplay")) {
            return forumDisplay(req);
        } else if (name.equals("viewthread")) {
            return viewThread(req, uid);
        } else if (name.equals("space")) {
            return member(req.num("uid", 0), uid);
        } else if (name.equals("search")) {
            return search(req);
        }
        if (uid == 0) {
            return result(501, "请先登录");
        }
        if (name.equals("post")) {
            return post(req, uid);
        } else if (name.equals("my")) {
            return my(req, uid);
        } else if (name.equals("notice")) {
            return notice(req, uid);
        } else if (name.equals("pm")) {
            return pm(req, uid);
        } else if (name.equals("user_center")) {
            return member(uid, uid);
        }
        return result(404, "未知请求");
    }

    private JSONObject forumJson(JSONObject f) {
        JSONObject j = new JSONObject(true);
        int fid = f.getIntValue("fid");
        j.put("fid", fid);
        j.put("type", f.getIntValue("parent") == 0 ? "group" : "sub");
        j.put("name", f.getString("name"));
        List<JSONObject> threads = forum.threads(fid, false);
        int posts = 0;
        for (JSONObject t : threads) {
            posts += 1 + t.getIntValue("replies");
        }
        j.put("posts", posts);
        j.put("todayposts", 0);
        j.put("redirect", f.getString("redirect") == null ? "" : f.getString("redirect"));
        return j;
    }

    private JSONObject index() {
        JSONObject out = result(200, "");
        JSONArray arr = new JSONArray();
        JSONObject catlist = new JSONObject(true);
        JSONObject forumlist = new JSONObject(true);
        for (JSONObject root : forum.subforums(0)) {
            String key = root.getString("fid");
            arr.add(key);
            JSONArray fids = new JSONArray();
            for (JSONObject f : forum.subforums(root.getIntValue("fid"))) {
                fids.add(f.getString("fid"));
                forumlist.put(f.getString("fid"), forumJson(f));
            }
            JSONObject cat = new JSONObject(true);
            cat.put("forums", fids);
            catlist.put(key, cat);
        }
        out.put("catlist_arr", arr);
        out.put("catlist", catlist);
        out.put("forumlist", forumlist);
        return out;
    }

    private JSONObject threadJson(JSONObject t) {
        JSONObject j = new JSONObject(true);
        for (String k : new String[] {"tid", "fid", "subject", "authorid", "author", "replies", "views",
                "displayorder", "typeid", "lastposter"}) {
            j.put(k, t.get(k));
        }
        j.put("digest", t.getString("digest"));
        j.put("lastpost", time(t.getLongValue("lastpost")));
        j.put("avatar_uc", avatar(t.getIntValue("authorid")));
        JSONObject f = forum.forum(t.getIntValue("fid"));
        j.put("forumname", f == null ? "" : f.getString("name"));
        j.put("pages", ForumData.pages(t.getIntValue("replies") + 1, PER_PAGE));
        return j;
    }

    private JSONObject list(List<JSONObject> all, int page, String key) {
        JSONObject out = result(200, "");
        out.put("maxpage", ForumData.pages(all.size(), PER_PAGE));
        JSONArray arr = new JSONArray();
        for (JSONObject t : ForumData.page(all, page, PER_PAGE)) {
            arr.add(t.containsKey("subject") && t.containsKey("replies") ? threadJson(t) : t);
        }
        out.put(key, arr);
        return out;
    }

    private JSONObject forumDisplay(Router.Request req) {
        int fid = req.num("fid", 0);
        if (forum.forum(fid) == null) {
            return result(404, "版块不存在");
        }
        JSONObject out = list(forum.threads(fid, "digest".equals(req.param("filter"))), req.num("page", 1), "threadlist");
        JSONArray sub = new JSONArray();
        for (JSONObject f : forum.subforums(fid)) {
            sub.add(forumJson(f));
        }
        out.put("sublist", sub);
        return out;
    }

    private JSONObject viewThread(Router.Request req, int uid) {
        int tid = req.num("tid", 0);
        JSONObject t = forum.thread(tid);
        if (t == null) {
            return result(404, "帖子不存在");
        }
        forum.viewed(tid);
        List<JSONObject> posts = forum.posts(tid);
        JSONObject out = result(200, "");
        out.put("maxpage", ForumData.pages(posts.size(), PER_PAGE));
        out.put("allowgetattach", true);
        boolean fav = false;
        for (JSONObject f : forum.favorites(uid)) {
            fav |= f.getIntValue("tid") == tid;
        }
        out.put("is_favorite", fav ? "1" : "0");
        out.put("thread", threadJson(t));
        JSONObject postlist = new JSONObject(true);
        for (JSONObject p : ForumData.page(posts, req.num("page", 1), PER_PAGE)) {
            JSONObject j = new JSONObject(true);
            for (String k : new String[] {"pid", "tid", "fid", "first", "authorid", "author"}) {
                j.put(k, p.get(k));
            }
            j.put("message", ForumX32Area.html(p.getString("message")));
            j.put("number", p.getIntValue("position"));
            j.put("subject", p.getIntValue("first") == 1 ? t.getString("subject") : "");
            j.put("dateline", time(p.getLongValue("dateline")));
            j.put("avatar_uc", avatar(p.getIntValue("authorid")));
            JSONObject m = forum.member(p.getIntValue("authorid"));
            j.put("groupid", m == null ? "" : m.getString("groupid"));
            j.put("grouptitle", m == null ? "" : m.getString("grouptitle"));
            j.put("attachments", new JSONObject());
            postlist.put(p.getString("pid"), j);
        }
        out.put("postlist", postlist);
        return out;
    }

    private JSONObject post(Router.Request req, int uid) {
        String action = String.valueOf(req.param("action"));
        boolean submit = req.param("replysubmit") != null || req.param("topicsubmit") != null;
        if (submit && !ForumData.formhash(uid).equals(req.param("formhash"))) {
            return result(403, "表单已过期，请重试");
        }
        if (action.equals("reply")) {
            JSONObject t = forum.thread(req.num("tid", 0));
            if (t == null) {
                return result(404, "帖子不存在");
            }
            if (!submit) {
                JSONObject out = result(200, "");
                out.put("formhash", ForumData.formhash(uid));
                out.put("default_message", "");
                out.put("noticeauthor", "");
                out.put("noticetrimstr", "");
                out.put("noticeauthormsg", "");
                return out;
            }
            String message = req.param("message");
            if (message == null || message.trim().isEmpty()) {
                return result(202, "内容不能为空");
            }
            forum.reply(t.getIntValue("tid"), uid, message);
            return result(200, "回复成功");
        } else if (action.equals("newthread")) {
            int fid = req.num("fid", 0);
            if (forum.forum(fid) == null) {
                return result(404, "版块不存在");
            }
            if (!submit) {
                JSONObject out = result(200, "");
                out.put("formhash", ForumData.formhash(uid));
                out.put("types", forum.threadTypes(fid));
                return out;
            }
            String subject = req.param("subject");
            String message = req.param("message");
            if (subject == null || subject.trim().isEmpty() || message == null || message.trim().isEmpty()) {
                return result(202, "标题和内容不能为空");
            }
            JSONObject t = forum.newThread(fid, uid, subject, message, req.num("typeid", 0));
            JSONObject out = result(200, "发帖成功");
            out.put("tid", t.getIntValue("tid"));
            return out;
        }
        return result(404, "未知操作");
    }

    private JSONObject my(Router.Request req, int uid) {
        String item = String.valueOf(req.param("item"));
        int page = req.num("page", 1);
        if (item.equals("favorites")) {
            int tid = req.num("tid", 0);
            if (tid != 0 && "remove".equals(String.valueOf(req.param("action")).trim())) {
                return forum.removeFavorite(uid, 0, tid) ? result(200, "已取消收藏") : result(404, "未收藏");
            } else if (tid != 0) {
                return forum.addFavorite(uid, tid) != null ? result(200, "收藏成功") : result(201, "已收藏过");
            }
            List<JSONObject> threads = new ArrayList<JSONObject>();
            for (JSONObject f : forum.favorites(uid)) {
                JSONObject t = forum.thread(f.getIntValue("tid"));
                if (t != null) {
                    threads.add(t);
                }
            }
            return list(threads, page, "favlist");
        } else if (item.equals("threads")) {
            return list(forum.threadsBy(uid), page, "threadlist");
        } else if (item.equals("posts")) {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject p : forum.repliesBy(uid)) {
                JSONObject t = forum.thread(p.getIntValue("tid"));
                if (t != null) {
                    JSONObject j = threadJson(t);
                    j.put("pid", p.getIntValue("pid"));
                    j.put("message", p.getString("message"));
                    j.put("dateline", time(p.getLongValue("dateline")));
                    rows.add(j);
                }
            }
            JSONObject out = result(200, "");
            out.put("maxpage", ForumData.pages(rows.size(), PER_PAGE));
            out.put("threadlist", new JSONArray(new ArrayList<Object>(ForumData.page(rows, page, PER_PAGE))));
            return out;
        }
        return result(404, "未知请求");
    }

    private JSONObject notice(Router.Request req, int uid) {
        String filter = String.valueOf(req.param("filter"));
        String type = filter.equals("threads") ? "post" : filter.equals("systempm") ? "system" : "friend";
        List<JSONObject> all = forum.notices(uid, type);
        List<JSONObject> shown = ForumData.page(all, req.num("page", 1), PER_PAGE);
        JSONObject out = result(200, "");
        out.put("maxpage", ForumData.pages(all.size(), PER_PAGE));
        JSONArray arr = new JSONArray();
        for (JSONObject n : shown) {
            JSONObject j = new JSONObject(true);
            j.put("pmid", n.getString("id"));
            j.put("new", n.getString("new"));
            JSONObject t = forum.thread(n.getIntValue("tid"));
            JSONObject reply = forum.post(n.getIntValue("pid"));
            // a reply's row reads the user's post (the thread's) and the reply from this markup
            j.put("message", n.getString("note") + (t == null || reply == null ? "" : "<dl><dt><dd>"
                    + ForumX32Area.text(forum.posts(t.getIntValue("tid")).get(0)) + "</dd><dt></dt><dd>"
                    + ForumX32Area.text(reply) + "</dd></dl>"));
            j.put("dateline", n.getString("dateline")); // Unix seconds, as the notice rows read it
            j.put("typeid", type);
            j.put("actor", n.getString("author"));
            JSONObject d = new JSONObject(true);
            d.put("fid", t == null ? 0 : t.getIntValue("fid"));
            d.put("tid", n.getIntValue("tid"));
            d.put("pid", n.getIntValue("pid"));
            d.put("subject", t == null ? "" : t.getString("subject"));
            d.put("uid", n.getIntValue("authorid"));
            d.put("username", n.getString("author"));
            d.put("avatar_uc", avatar(n.getIntValue("authorid")));
            j.put("t_data", d);
            arr.add(j);
        }
        out.put("pmlist", arr);
        forum.read(shown);
        return out;
    }

    /**
     * A message; in the conversation list (list) msgfrom, msgfromid and avatar_msgfrom_uc name the
     * other member, whom the app's row shows and opens a chat with.
     */
    private JSONObject pmJson(JSONObject p, int uid, boolean list) {
        JSONObject j = new JSONObject(true);
        int from = p.getIntValue("from");
        int to = p.getIntValue("to");
        int shown = list && from == uid ? to : from;
        JSONObject f = forum.member(shown);
        j.put("pmid", p.getString("pmid"));
        j.put("msgfromid", String.valueOf(shown));
        j.put("msgfrom", f == null ? "" : f.getString("username"));
        j.put("msgtoid", String.valueOf(to));
        j.put("touid", String.valueOf(from == uid ? to : from));
        JSONObject other = forum.member(from == uid ? to : from);
        j.put("subject", other == null ? "" : other.getString("username"));
        j.put("message", p.getString("message"));
        j.put("dateline", time(p.getLongValue("dateline")));
        // the conversation list shows its time from these two
        j.put("date", time(p.getLongValue("dateline")).substring(0, 10));
        j.put("time", time(p.getLongValue("dateline")).substring(11));
        j.put("new", to == uid ? p.getString("new") : "0");
        j.put("avatar_msgfrom_uc", avatar(shown));
        j.put("daterange", 1);
        return j;
    }

    private JSONObject pm(Router.Request req, int uid) {
        String action = String.valueOf(req.param("action"));
        if (action.equals("new")) {
            JSONObject out = result(200, "");
            out.put("formhash", ForumData.formhash(uid));
            return out;
        } else if (action.equals("send")) {
            if (!ForumData.formhash(uid).equals(req.param("formhash"))) {
                return result(403, "表单已过期，请重试");
            }
            JSONObject to = forum.member(req.num("msgto", 0));
            if (to == null) {
                to = forum.memberByName(req.param("msgto"));
            }
            String message = req.param("message");
            if (to == null || message == null || message.trim().isEmpty()) {
                return result(202, "收件人或内容不对");
            }
            forum.sendPm(uid, to.getIntValue("uid"), message);
            JSONObject out = result(490, "发送成功");
            out.getJSONObject("result").put("message", "do_success");
            return out;
        } else if (action.equals("del")) {
            return forum.deletePms(uid, req.num("uid", 0)) > 0 ? result(200, "已删除") : result(404, "没有消息");
        }
        JSONArray arr = new JSONArray();
        int other = req.num("uid", 0);
        List<JSONObject> pms = other != 0 ? forum.pmsBetween(uid, other) : forum.conversations(uid);
        for (JSONObject p : pms) {
            arr.add(pmJson(p, uid, other == 0));
        }
        if (other != 0) {
            forum.readPms(uid, pms);
        }
        JSONObject out = result(200, "");
        out.put("maxpage", 1);
        out.put("pmlist", arr);
        return out;
    }

    private JSONObject member(int uid, int me) {
        JSONObject m = forum.member(uid);
        if (m == null) {
            return result(404, "用户不存在");
        }
        JSONObject out = result(200, "");
        JSONObject j = new JSONObject(true);
        for (String k : new String[] {"uid", "username", "groupid", "grouptitle", "bio", "posts", "threads"}) {
            j.put(k, m.getString(k) == null ? "0" : m.getString(k));
        }
        for (int i = 1; i <= 8; i++) {
            j.put("extcredits" + i, String.valueOf(m.getIntValue("extcredits" + i)));
        }
        j.put("extgroupids", "");
        j.put("nickname", m.getString("username"));
        j.put("all_pm_num", String.valueOf(forum.conversations(uid).size()));
        j.put("new_pm_num", String.valueOf(uid == me ? forum.newPms(uid) : 0));
        out.put("member", j);
        out.put("avatar_uc", avatar(uid));
        out.put("extcredits", forum.credits());
        return out;
    }

    private JSONObject search(Router.Request req) {
        int uid = req.num("srchuid", 0);
        if (uid != 0) {
            JSONObject out = result(200, "");
            out.put("searchid", uid);
            out.put("threads", forum.threadsBy(uid).size());
            return out;
        }
        List<JSONObject> threads = forum.threadsBy(req.num("searchid", 0));
        JSONObject out = list(threads, req.num("page", 1), "threadlist");
        out.put("threads", threads.size());
        return out;
    }
}
