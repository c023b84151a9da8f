/*
 * Answers the Discuz!-style mobile forum API for each host in the init data's native_forum_info2
 * entries that have at least five fields, and reads and changes forum state only through
 * ForumData. Each request first finds the member from the cookie named by the entry's cookie
 * prefix plus "auth". An unknown uid becomes visitor 0. The request then gets the Variables block
 * that every reply shares. The seccode module returns its picture straight away. All other modules
 * pass the login and formhash checks before answer fills in their own fields. Replies are JSON
 * with Version, Charset, Variables and, when there is one, a Message.
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The stand-in X3.2 forum's mobile API (Discuz! X3.2 form): GET/POST
 * http://HOST/api/mobile/index.php?module=...&version=163&charset=utf-8, for each host that the
 * init reply's native_forum_info2 names ("gameId;host;binType;cookiePre;gameFid;avatarFlag", the
 * game's root forum being gameFid, all root forums when 0). Data: {@link ForumData}. Replies are
 * {Variables: {member_uid, member_username, member_avatar, groupid, ismoderator, readaccess,
 * formhash, ...}, Message: {messageval, messagestr}} (Message only where the forum has one to say).
 * The member is the one of the cookie "PRE auth" that the forum cookie service gave out; without
 * one the caller is a visitor (uid 0) who may read but not post.
 * Modules: forumindex, forumdisplay, viewthread, newthread, sendreply, secure (captcha:
 * module=seccode&sechash= gives its picture), mypm, sendpm, delpm, favthread, myfavthread,
 * mynotelist, mythread, space_thread, profile (a member's threads, replies and counts are those of
 * the host's game forum). Avatars: /uc_server/data/avatar/... a small picture.
 */
final class ForumX32Area {

    private static final int PER_PAGE = 20;
    private final StandInServer server;
    private final ForumData forum;

    ForumX32Area(StandInServer server) {
        this.server = server;
        this.forum = ForumData.of(server);
        String[] games = String.valueOf(server.data().getJSONObject("init").getString("native_forum_info2")).split(",");
        for (String game : games) {
            final String[] f = game.split(";");
            if (f.length < 5) {
                continue;
            }
            final int root = Integer.parseInt(f[4].trim());
            server.router().add(f[1], "/api/mobile/index.php", new Router.Handler() {
                @Override
                public Router.Reply handle(Router.Request req) throws Exception {
                    return api(req, root, f[3]);
                }
            });
            // Every path under /uc_server/ on this host returns the same blank 80x30 PNG, whatever
            // uid or size is asked for. UCenter's avatar.php instead sends the member's own
            // uploaded avatar, or its default picture.
            server.router().add(f[1], "/uc_server/*", new Router.Handler() {
                @Override
                public Router.Reply handle(Router.Request req) throws Exception {
                    return png("");
                }
            });
        }
    }

    /** The member uid of the request's "PRE auth" cookie; 0 for a visitor. */
    private int uid(Router.Request req, String pre) throws Exception {
        String cookie = req.headers.getFirst("Cookie");
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(pre + "auth")) {
                return forum.uidOf(URLDecoder.decode(part.substring(eq + 1).trim(), "UTF-8"));
            }
        }
        return 0;
    }

    static String date(long seconds) {
        return new SimpleDateFormat("yyyy-M-d HH:mm").format(new Date(seconds * 1000));
    }

    private String avatar(String host, int uid) {
        return "http://" + host + "/uc_server/avatar.php?uid=" + uid + "&size=small";
    }

    /**
     * The message as the forum shows it: HTML, [img] as <img>, [quote] as a quote block
     * (<div class="quote"><blockquote>), [size=N] and [color=X] as <font>, line breaks as <br />.
     */
    static String html(String bbcode) {
        // Only [img], [quote], [size] and [color] become HTML here. Other BBCode such as [b] or
        // [url] is left as escaped text, unlike Discuz!, which renders those tags too. For
        // example, "[b]x[/b]" comes back unchanged, and "a<b" comes back as "a&lt;b".
        String s = bbcode.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        s = s.replaceAll("\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\" />");
        s = s.replaceAll("(?s)\\s?\\[quote\\][\\n\\r]*(.+?)[\\n\\r]*\\[/quote\\]\\s?",
                "<div class=\"quote\"><blockquote>$1</blockquote></div>");
        s = s.replaceAll("\\[size=(\\d{1,2})\\]", "<font size=\"$1\">").replaceAll("\\[color=([#\\w]+)\\]", "<font color=\"$1\">");
        s = s.replaceAll("\\[/(size|color)\\]", "</font>");
        return s.replace("\r\n", "\n").replace("\n", "<br />\r\n");
    }

    /** A post's own text: its message without the posts it quotes and its pictures. */
    static String text(JSONObject post) {
        return post.getString("message").replaceAll("(?s)\\[quote\\].*?\\[/quote\\]\\s*", "")
                .replaceAll("\\[img\\].*?\\[/img\\]", "");
    }

    private static JSONObject message(String val, String str) {
        JSONObject m = new JSONObject(true);
        m.put("messageval", val);
        m.put("messagestr", str);
        return m;
    }

    private Router.Reply api(Router.Request req, int root, String pre) throws Exception {
        int uid = uid(req, pre);
        JSONObject me = forum.member(uid);
        if (me == null) {
            uid = 0;
        }
        JSONObject v = new JSONObject(true);
        v.put("cookiepre", pre);
        v.put("auth", null);
        v.put("member_uid", String.valueOf(uid));
        v.put("member_username", me == null ? "" : me.getString("username"));
        v.put("member_avatar", avatar(req.host, uid));
        v.put("groupid", me == null ? "7" : me.getString("groupid"));
        v.put("formhash", ForumData.formhash(uid));
        v.put("ismoderator", me != null && me.getIntValue("groupid") == 1 ? "1" : "0");
        v.put("readaccess", me == null ? "1" : "10");
        JSONObject notice = new JSONObject(true);
        notice.put("newpm", String.valueOf(uid == 0 ? 0 : forum.newPms(uid)));
        notice.put("newprompt", String.valueOf(uid == 0 ? 0 : forum.notices(uid, null).size()));
        v.put("notice", notice);
        String module = String.valueOf(req.param("module"));
        if (module.equals("seccode")) {
            return png(forum.captcha(req.param("sechash")));
        }
        JSONObject msg = null;
        boolean needLogin = !module.equals("forumindex") && !module.equals("forumdisplay")
                && !module.equals("viewthread") && !module.equals("secure") && !module.equals("profile")
                && !module.equals("space_thread");
        boolean submit = req.param("topicsubmit") != null || req.param("replysubmit") != null
                || req.param("pmsubmit") != null || req.param("deletesubmit") != null
                || module.equals("favthread");
        if (needLogin && uid == 0) {
            msg = message("to_login//1", "请先登录后才能继续浏览");
            if (module.equals("newthread")) {
                msg = message("postperm_login_nopermission//1", "您需要先登录才能发帖");
            }
        } else if (submit && !ForumData.formhash(uid).equals(req.param("formhash"))) {
            msg = message("submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交");
        } else {
            msg = answer(module, req, root, uid, v);
        }
        JSONObject reply = new JSONObject(true);
        reply.put("Version", "4");
        reply.put("Charset", "UTF-8");
        reply.put("Variables", v);
        if (msg != null) {
            reply.put("Message", msg);
        }
        return Router.Reply.json(reply);
    }

    /** Fills the module's Variables; returns its Message, or null. */
    private JSONObject answer(String module, Router.Request req, int root, int uid, JSONObject v) {
        int page = req.num("page", 1);
        switch (module) {
            case "forumindex": {
                JSONArray catlist = new JSONArray();
                JSONArray forumlist = new JSONArray();
                for (JSONObject cat : forum.subforums(0)) {
                    if (root != 0 && cat.getIntValue("fid") != root) {
                        continue;
                    }
                    JSONObject c = new JSONObject(true);
                    c.put("fid", cat.getString("fid"));
                    c.put("name", cat.getString("name"));
                    JSONArray fids = new JSONArray();
                    for (JSONObject f : forum.subforums(cat.getIntValue("fid"))) {
                        fids.add(f.getString("fid"));
                        JSONObject item = forumInfo(f);
                        item.put("sublist", sublist(f.getIntValue("fid")));
                        forumlist.add(item);
                    }
                    c.put("forums", fids);
                    catlist.add(c);
                }
                v.put("catlist", catlist);
                v.put("forumlist", forumlist);
                return null;
            }
            case "forumdisplay": {
                int fid = req.num("fid", root);
                JSONObject f = forum.forum(fid);
                if (f == null) {
                    return message("forum_nonexistence", "抱歉，指定的版块不存在");
                }
                v.put("forum", forumInfo(f));
                v.put("sublist", sublist(fid));
                int tpp = req.num("tpp", PER_PAGE);
                List<JSONObject> all = forum.threads(fid, req.param("digest") != null || "digest".equals(req.param("filter")));
                JSONArray list = new JSONArray();
                for (JSONObject t : ForumData.page(all, page, tpp)) {
                    list.add(threadItem(t));
                }
                v.put("forum_threadlist", list);
                v.put("tpp", String.valueOf(tpp));
                v.put("page", String.valueOf(page));
                return null;
            }
            case "viewthread": {
                JSONObject t = forum.thread(req.num("tid", 0));
                if (t == null) {
                    return message("thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核");
                }
                if (page == 1) {
                    forum.viewed(t.getIntValue("tid"));
                }
                int ppp = req.num("ppp", 10);
                JSONObject thread = threadItem(t);
                thread.put("ordertype", "0");
                v.put("thread", thread);
                v.put("fid", t.getString("fid"));
                v.put("ppp", String.valueOf(ppp));
                JSONArray list = new JSONArray();
                List<JSONObject> posts = forum.posts(t.getIntValue("tid"));
                // a page past the end is the last page, as the thread screen's load-more on its last page expects
                for (JSONObject p : ForumData.page(posts, Math.min(page, ForumData.pages(posts.size(), ppp)), ppp)) {
                    JSONObject o = new JSONObject(true);
                    o.put("pid", p.getString("pid"));
                    o.put("tid", p.getString("tid"));
                    o.put("first", p.getString("first"));
                    o.put("author", p.getString("author"));
                    o.put("authorid", p.getString("authorid"));
                    o.put("dateline", date(p.getLongValue("dateline")));
                    o.put("message", html(p.getString("message")));
                    o.put("position", p.getString("position"));
                    o.put("number", p.getString("position"));
                    o.put("status", "0");
                    o.put("avatar_uc", avatar(hostOf(req), p.getIntValue("authorid")));
                    // Every post is sent with an empty attachments object, unlike Discuz!, which
                    // lists the attachments of each post that has them.
                    o.put("attachments", new JSONObject());
                    list.add(o);
                }
                v.put("postlist", list);
                return null;
            }
            case "newthread": {
                int fid = req.num("fid", 0);
                JSONObject f = forum.forum(fid);
                if (f == null || forum.subforums(fid).size() > 0) {
                    return message("forum_nonexistence", "抱歉，指定的版块不存在");
                }
                if (req.param("topicsubmit") == null) {
                    v.put("seccodecheck", f.getBooleanValue("seccode") ? "1" : "0");
                    JSONObject types = forum.threadTypes(fid);
                    if (!types.isEmpty()) {
                        JSONObject tt = new JSONObject(true);
                        JSONObject mods = new JSONObject(true);
                        for (String k : types.keySet()) {
                            mods.put(k, "0");
                        }
                        tt.put("types", types);
                        tt.put("moderators", mods);
                        v.put("threadtypes", tt);
                    }
                    return null;
                }
                JSONObject bad = check(req, f);
                if (bad != null) {
                    return bad;
                }
                String subject = req.param("subject");
                if (subject == null || subject.trim().isEmpty()) {
                    return message("post_sm_isnull", "抱歉，您尚未输入标题或内容");
                }
                JSONObject t = forum.newThread(fid, uid, subject, req.param("message"), req.num("typeid", 0));
                v.put("tid", t.getString("tid"));
                v.put("pid", String.valueOf(forum.posts(t.getIntValue("tid")).get(0).getIntValue("pid")));
                return message("post_newthread_succeed", "非常感谢，您的帖子已经发布");
            }
            case "sendreply": {
                JSONObject t = forum.thread(req.num("tid", 0));
                if (t == null) {
                    return message("thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核");
                }
                JSONObject f = forum.forum(t.getIntValue("fid"));
                if (req.param("replysubmit") == null) {
                    v.put("seccodecheck", f != null && f.getBooleanValue("seccode") ? "1" : "0");
                    JSONObject quoted = forum.post(req.num("repquote", 0));
                    if (quoted != null) {
                        String text = text(quoted);
                        text = text.length() > 100 ? text.substring(0, 100) + " ..." : text;
                        v.put("noticeauthor", "r|" + quoted.getString("authorid") + "|" + quoted.getString("author"));
                        v.put("noticetrimstr", "[quote][size=2][color=#999999]" + quoted.getString("author")
                                + " 发表于 " + date(quoted.getLongValue("dateline")) + "[/color][/size]\n" + text + "[/quote]");
                        v.put("noticeauthormsg", text);
                    }
                    return null;
                }
                JSONObject bad = check(req, f);
                if (bad != null) {
                    return bad;
                }
                String text = req.param("message");
                String trim = req.param("noticetrimstr");
                JSONObject p = forum.reply(t.getIntValue("tid"), uid, trim == null || trim.isEmpty() ? text : trim + "\n\n" + text);
                JSONObject quoted = forum.post(req.num("reppid", 0));
                if (quoted != null && quoted.getIntValue("authorid") != uid && quoted.getIntValue("first") == 0) {
                    forum.addNotice(quoted.getIntValue("authorid"), "post", uid,
                            forum.member(uid).getString("username") + " 回复了您的帖子 " + t.getString("subject"),
                            t.getIntValue("tid"), p.getIntValue("pid"));
                }
                v.put("tid", t.getString("tid"));
                v.put("pid", p.getString("pid"));
                return message("post_reply_succeed", "非常感谢，回复发布成功");
            }
            case "secure": {
                String hash = forum.newCaptcha();
                v.put("sechash", hash);
                v.put("seccode", "http://" + hostOf(req) + "/api/mobile/index.php?module=seccode&sechash=" + hash);
                return null;
            }
            case "mypm": {
                if ("view".equals(req.param("subop"))) {
                    int other = req.num("touid", 0);
                    JSONObject o = forum.member(other);
                    List<JSONObject> pms = forum.pmsBetween(uid, other);
                    forum.readPms(uid, pms);
                    JSONArray list = new JSONArray();
                    // pages count from the oldest; page 0 (or past the end) is the latest page
                    int pages = ForumData.pages(pms.size(), PER_PAGE);
                    int shown = page < 1 || page > pages ? pages : page;
                    for (JSONObject p : ForumData.page(pms, shown, PER_PAGE)) {
                        list.add(pmItem(req, p, uid));
                    }
                    v.put("list", list);
                    v.put("page", String.valueOf(shown));
                    v.put("count", String.valueOf(pms.size()));
                    v.put("perpage", String.valueOf(PER_PAGE));
                    v.put("tousername", o == null ? "" : o.getString("username"));
                    return null;
                }
                JSONArray list = new JSONArray();
                List<JSONObject> all = forum.conversations(uid);
                for (JSONObject p : ForumData.page(all, page, PER_PAGE)) {
                    list.add(pmItem(req, p, uid));
                }
                v.put("list", list);
                v.put("count", String.valueOf(all.size()));
                v.put("perpage", String.valueOf(PER_PAGE));
                v.put("page", String.valueOf(page));
                return null;
            }
            case "sendpm": {
                JSONObject to = forum.memberByName(req.param("username"));
                String text = req.param("message");
                if (to == null) {
                    return message("message_bad_touser", "抱歉，收件人不存在");
                }
                if (text == null || text.trim().isEmpty()) {
                    return message("unable_to_send_air_news", "不能发送空消息");
                }
                JSONObject p = forum.sendPm(uid, to.getIntValue("uid"), text);
                v.put("pmid", p.getString("pmid"));
                return message("do_success", "操作成功");
            }
            case "delpm": {
                int n = forum.deletePms(uid, req.num("deletepm_deluid[]", 0));
                return n > 0 ? message("delete_pm_success", "短消息已删除") : message("delete_pm_error_option", "抱歉，没有可删除的短消息");
            }
            case "favthread": {
                if ("delete".equals(req.param("op"))) {
                    return forum.removeFavorite(uid, req.num("favid", 0), 0) ? message("do_success", "操作成功")
                            : message("favorite_does_not_exist", "抱歉，您指定的收藏不存在");
                }
                int tid = req.num("id", 0);
                if (forum.thread(tid) == null) {
                    return message("favorite_cannot_favorite", "抱歉，您指定的信息无法收藏");
                }
                JSONObject fav = forum.addFavorite(uid, tid);
                if (fav == null) {
                    return message("favorite_repeat", "抱歉，您已收藏，请勿重复收藏");
                }
                v.put("favid", fav.getString("favid"));
                return message("favorite_do_success", "信息收藏成功");
            }
            case "myfavthread": {
                List<JSONObject> all = forum.favorites(uid);
                JSONArray list = new JSONArray();
                for (JSONObject f : ForumData.page(all, page, PER_PAGE)) {
                    JSONObject t = forum.thread(f.getIntValue("tid"));
                    JSONObject o = new JSONObject(true);
                    o.put("favid", f.getString("favid"));
                    o.put("uid", String.valueOf(uid));
                    o.put("id", f.getString("tid"));
                    o.put("idtype", "tid");
                    o.put("spaceuid", "0");
                    o.put("title", t == null ? "" : t.getString("subject"));
                    o.put("description", "");
                    o.put("dateline", f.getString("dateline"));
                    o.put("author", t == null ? "" : t.getString("author"));
                    o.put("authorid", t == null ? "0" : t.getString("authorid"));
                    o.put("replies", t == null ? "0" : t.getString("replies"));
                    o.put("url", "forum.php?mod=viewthread&tid=" + f.getString("tid"));
                    o.put("icon", "");
                    list.add(o);
                }
                v.put("list", list);
                v.put("count", String.valueOf(all.size()));
                v.put("perpage", String.valueOf(PER_PAGE));
                return null;
            }
            case "mynotelist": {
                String view = req.param("view");
                String type = "system".equals(view) ? "system" : "interactive".equals(view) ? "friend" : "post";
                List<JSONObject> all = forum.notices(uid, type);
                JSONArray list = new JSONArray();
                List<JSONObject> shown = ForumData.page(all, page, PER_PAGE);
                for (JSONObject n : shown) {
                    JSONObject o = new JSONObject(true);
                    o.put("id", n.getString("id"));
                    o.put("uid", n.getString("uid"));
                    o.put("type", n.getString("type"));
                    o.put("new", n.getString("new"));
                    o.put("authorid", n.getString("authorid"));
                    o.put("author", n.getString("author"));
                    o.put("note", n.getString("note"));
                    o.put("dateline", n.getString("dateline")); // Unix seconds, as the notice rows read it
                    o.put("from_id", n.getString("tid"));
                    o.put("from_idtype", n.getIntValue("tid") > 0 ? "post" : "");
                    o.put("from_num", "1");
                    JSONObject var = new JSONObject(true);
                    JSONObject t = forum.thread(n.getIntValue("tid"));
                    var.put("tid", n.getString("tid"));
                    var.put("pid", n.getString("pid"));
                    var.put("subject", t == null ? "" : t.getString("subject"));
                    var.put("actoruid", n.getString("authorid"));
                    var.put("actorusername", n.getString("author"));
                    o.put("notevar", var);
                    list.add(o);
                }
                v.put("list", list);
                v.put("count", String.valueOf(all.size()));
                v.put("perpage", String.valueOf(PER_PAGE));
                v.put("page", String.valueOf(page));
                forum.read(shown);
                return null;
            }
            case "mythread": {
                JSONArray data = new JSONArray();
                if ("reply".equals(req.param("type"))) {
                    for (JSONObject p : ForumData.page(forum.repliesBy(uid, root), page, PER_PAGE)) {
                        JSONObject t = forum.thread(p.getIntValue("tid"));
                        if (t != null) {
                            JSONObject o = threadItem(t);
                            o.put("pid", p.getString("pid"));
                            o.put("message", html(p.getString("message")));
                            data.add(o);
                        }
                    }
                } else {
                    for (JSONObject t : ForumData.page(forum.threadsBy(uid, root), page, PER_PAGE)) {
                        data.add(threadItem(t));
                    }
                }
                v.put("data", data);
                v.put("perpage", String.valueOf(PER_PAGE));
                return null;
            }
            case "space_thread": {
                JSONArray list = new JSONArray();
                for (JSONObject t : ForumData.page(forum.threadsBy(req.num("uid", uid), root), page, PER_PAGE)) {
                    list.add(threadItem(t));
                }
                v.put("list", list);
                v.put("perpage", String.valueOf(PER_PAGE));
                return null;
            }
            case "profile": {
                JSONObject m = forum.member(req.num("uid", uid));
                if (m == null) {
                    return message("space_does_not_exist", "抱歉，您指定的用户空间不存在");
                }
                JSONObject space = new JSONObject(true);
                for (String k : new String[] {"uid", "username", "groupid", "bio"}) {
                    space.put(k, m.getString(k) == null ? "0" : m.getString(k));
                }
                // counted in this host's forum (the other game's forum is another server)
                int threads = forum.threadsBy(m.getIntValue("uid"), root).size();
                space.put("posts", String.valueOf(threads + forum.repliesBy(m.getIntValue("uid"), root).size()));
                space.put("threads", String.valueOf(threads));
                space.put("bio", m.getString("bio") == null ? "" : m.getString("bio"));
                space.put("extgroupids", "");
                for (int i = 1; i <= 8; i++) {
                    space.put("extcredits" + i, String.valueOf(m.getIntValue("extcredits" + i)));
                }
                JSONObject group = new JSONObject(true);
                group.put("grouptitle", m.getString("grouptitle"));
                space.put("group", group);
                v.put("space", space);
                JSONObject credits = new JSONObject(true);
                for (String k : forum.credits().keySet()) {
                    JSONObject c = forum.credits().getJSONObject(k);
                    JSONObject o = new JSONObject(true);
                    o.put("img", c.getString("img") == null ? "" : c.getString("img"));
                    o.put("title", c.getString("title"));
                    o.put("unit", c.getString("unit") == null ? "" : c.getString("unit"));
                    credits.put(k, o);
                }
                v.put("extcredits", credits);
                return null;
            }
            default:
                return message("module_not_exists", "抱歉，模块不存在");
        }
    }

    /** The captcha check of a post to a forum that asks for one; null if it passes. */
    private JSONObject check(Router.Request req, JSONObject f) {
        if (f != null && f.getBooleanValue("seccode")
                && !forum.checkCaptcha(req.param("seccodehash"), req.param("seccodeverify"))) {
            return message("submit_seccode_invalid", "抱歉，验证码填写错误");
        }
        String text = req.param("message");
        if (text == null || text.trim().isEmpty()) {
            return message("post_sm_isnull", "抱歉，您尚未输入标题或内容");
        }
        return null;
    }

    private static String hostOf(Router.Request req) {
        return req.host;
    }

    private JSONObject forumInfo(JSONObject f) {
        int threads = 0, posts = 0, today = 0;
        long dayStart = ForumData.now() - ForumData.now() % 86400;
        for (JSONObject t : forum.threads(f.getIntValue("fid"), false)) {
            threads++;
            for (JSONObject p : forum.posts(t.getIntValue("tid"))) {
                posts++;
                today += p.getLongValue("dateline") >= dayStart ? 1 : 0;
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("fid", f.getString("fid"));
        o.put("name", f.getString("name"));
        o.put("threads", String.valueOf(threads));
        o.put("posts", String.valueOf(posts));
        o.put("todayposts", String.valueOf(today));
        o.put("description", f.getString("description") == null ? "" : f.getString("description"));
        // The forum icon is always empty here, unlike Discuz!, which sends the icon set for that
        // forum.
        o.put("icon", "");
        return o;
    }

    private JSONArray sublist(int fid) {
        JSONArray a = new JSONArray();
        for (JSONObject f : forum.subforums(fid)) {
            a.add(forumInfo(f));
        }
        return a;
    }

    private static JSONObject threadItem(JSONObject t) {
        JSONObject o = new JSONObject(true);
        for (String k : new String[] {"tid", "fid", "typeid", "subject", "author", "authorid", "lastposter",
                "replies", "views", "digest", "displayorder"}) {
            o.put(k, t.getString(k) == null ? "0" : t.getString(k));
        }
        o.put("dateline", date(t.getLongValue("dateline")));
        o.put("dbdateline", t.getString("dateline"));
        o.put("lastpost", date(t.getLongValue("lastpost")));
        o.put("dblastpost", t.getString("lastpost"));
        // Every thread is reported as an ordinary thread with no attachments. Discuz! sets special
        // for poll, trade and other special threads, and sets attachment when a thread has files
        // or pictures.
        o.put("special", "0");
        o.put("attachment", "0");
        return o;
    }

    private JSONObject pmItem(Router.Request req, JSONObject p, int uid) {
        int from = p.getIntValue("from");
        int other = from == uid ? p.getIntValue("to") : from;
        JSONObject f = forum.member(from);
        JSONObject o = forum.member(other);
        JSONObject j = new JSONObject(true);
        j.put("pmid", p.getString("pmid"));
        j.put("msgfromid", String.valueOf(from));
        j.put("msgfrom", f == null ? "" : f.getString("username"));
        j.put("touid", String.valueOf(other));
        j.put("tousername", o == null ? "" : o.getString("username"));
        j.put("subject", p.getString("message"));
        j.put("message", p.getString("message"));
        j.put("dateline", p.getString("dateline")); // Unix seconds, as the app's chat times read it
        j.put("isnew", p.getIntValue("to") == uid ? p.getString("new") : "0");
        j.put("avatar_msgfrom_uc", avatar(req.host, from));
        return j;
    }

    /** A small PNG: the captcha's code drawn in it (or a blank avatar). */
    private static Router.Reply png(String text) throws Exception {
        BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(Color.BLUE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
        g.drawString(text == null ? "" : text, 10, 22);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Router.Reply(200, "image/png", out.toByteArray());
    }
}
