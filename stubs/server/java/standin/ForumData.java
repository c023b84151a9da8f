package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The stand-in forum's kept data, shared by both forum APIs (X3.2 "api/mobile/index.php" and the
 * older "mobile.php"); the reply formats live in their own area classes. It starts from the data
 * file's top-level "forum" key and keeps (in that live JSON) what the app posts:
 * <ul>
 * <li>forums[] {fid, name, parent (0 = a game's root), description, seccode (captcha to post), redirect
 *     (a link instead of a forum)}</li>
 * <li>threadtypes {fid: {typeid: name}}; credits {n: {title, unit, img}}</li>
 * <li>members[] {uid, username, account (the app account, "" for none), groupid, grouptitle, bio,
 *     extcredits1..8}</li>
 * <li>threads[] {tid, fid, subject, authorid, author, dateline, lastpost, lastposter, replies, views,
 *     digest, displayorder, typeid}</li>
 * <li>posts[] {pid, tid, fid, authorid, author, message (BBCode, [img]url[/img]), dateline, first,
 *     position}</li>
 * <li>favorites[] {favid, uid, tid, dateline}; notices[] {id, uid, type (post|system|friend),
 *     authorid, author, note, tid, pid, dateline, new}; pms[] {pmid, from, to, message, dateline, new}</li>
 * </ul>
 * Times are Unix seconds. Forum sessions (the cookie service's sid/auth) and captchas are kept in
 * memory only. The data methods are synchronized on this object.
 */
public final class ForumData {

    /** A forum login made by the cookie service: cookie sid (X saltkey/sid), auth code, member. */
    public static final class Login {
        public final String sid;
        public final String auth;
        public final int uid;

        Login(String sid, String auth, int uid) {
            this.sid = sid;
            this.auth = auth;
            this.uid = uid;
        }
    }

    private final JSONObject forum;
    private final Map<String, Login> logins = new ConcurrentHashMap<String, Login>();
    private final Map<String, String> captchas = new ConcurrentHashMap<String, String>();

    private static final Map<StandInServer, ForumData> KEPT = new WeakHashMap<StandInServer, ForumData>();

    /** The forum data of the server's data file (its "forum" key, made if missing). */
    public static synchronized ForumData of(StandInServer server) {
        ForumData d = KEPT.get(server);
        if (d == null) {
            JSONObject forum = server.data().getJSONObject("forum");
            if (forum == null) {
                forum = new JSONObject(true);
                server.data().put("forum", forum);
            }
            d = new ForumData(forum);
            KEPT.put(server, d);
        }
        return d;
    }

    private ForumData(JSONObject forum) {
        this.forum = forum;
        for (String k : new String[] {"forums", "members", "threads", "posts", "favorites", "notices", "pms"}) {
            if (forum.getJSONArray(k) == null) {
                forum.put(k, new JSONArray());
            }
        }
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private JSONArray list(String key) {
        return forum.getJSONArray(key);
    }

    private JSONObject find(String key, String idKey, long id) {
        for (Object o : list(key)) {
            JSONObject j = (JSONObject) o;
            if (j.getLongValue(idKey) == id) {
                return j;
            }
        }
        return null;
    }

    private List<JSONObject> where(String key, String field, Object value) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (Object o : list(key)) {
            JSONObject j = (JSONObject) o;
            if (field == null || String.valueOf(value).equals(j.getString(field))) {
                out.add(j);
            }
        }
        return out;
    }

    private int nextId(String key, String idKey) {
        int max = 0;
        for (Object o : list(key)) {
            max = Math.max(max, ((JSONObject) o).getIntValue(idKey));
        }
        return max + 1;
    }

    /** The items of one page (1-based) of a list. */
    public static <T> List<T> page(List<T> all, int page, int perPage) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * perPage);
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + perPage)));
    }

    /** Number of pages of a list (at least 1). */
    public static int pages(int count, int perPage) {
        return Math.max(1, (count + perPage - 1) / perPage);
    }

    // ---- settings -------------------------------------------------------------------------

    /** {n: {title, unit, img}}. */
    public synchronized JSONObject credits() {
        JSONObject c = forum.getJSONObject("credits");
        return c == null ? new JSONObject(true) : c;
    }

    /** {typeid: name} of a forum (empty if it has none). */
    public synchronized JSONObject threadTypes(int fid) {
        JSONObject all = forum.getJSONObject("threadtypes");
        JSONObject t = all == null ? null : all.getJSONObject(String.valueOf(fid));
        return t == null ? new JSONObject(true) : t;
    }

    // ---- forums ---------------------------------------------------------------------------

    public synchronized JSONObject forum(int fid) {
        return find("forums", "fid", fid);
    }

    /** Sub-forums of a forum (parent 0: the games' root forums), in data order. */
    public synchronized List<JSONObject> subforums(int parent) {
        return where("forums", "parent", parent);
    }

    // ---- members and logins ---------------------------------------------------------------

    public synchronized JSONObject member(int uid) {
        return find("members", "uid", uid);
    }

    public synchronized JSONObject memberByAccount(String account) {
        for (JSONObject m : where("members", null, null)) {
            if (account != null && !account.isEmpty() && account.equalsIgnoreCase(m.getString("account"))) {
                return m;
            }
        }
        return null;
    }

    public synchronized JSONObject memberByName(String username) {
        for (JSONObject m : where("members", null, null)) {
            if (username != null && username.equals(m.getString("username"))) {
                return m;
            }
        }
        return null;
    }

    /** Makes the forum member of an app account; null if the name is taken or the account has one. */
    public synchronized JSONObject register(String account, String username) {
        if (username == null || username.trim().isEmpty() || memberByName(username) != null
                || memberByAccount(account) != null) {
            return null;
        }
        JSONObject m = new JSONObject(true);
        m.put("uid", nextId("members", "uid"));
        m.put("username", username);
        m.put("account", account);
        m.put("groupid", 10);
        m.put("grouptitle", "新手上路");
        m.put("bio", "");
        for (int i = 1; i <= 8; i++) {
            m.put("extcredits" + i, 0);
        }
        list("members").add(m);
        return m;
    }

    /** A new forum login (cookie) for a member. */
    public Login login(int uid) {
        Login l = new Login(UUID.randomUUID().toString().replace("-", "").substring(0, 16),
                UUID.randomUUID().toString().replace("-", ""), uid);
        logins.put(l.sid, l);
        logins.put(l.auth, l);
        return l;
    }

    /** The member uid of a cookie's sid or auth code; 0 if none. */
    public int uidOf(String sidOrAuth) {
        Login l = sidOrAuth == null ? null : logins.get(sidOrAuth);
        return l == null ? 0 : l.uid;
    }

    /** The form hash the forum gives a member (a visitor gets the one of uid 0). */
    public static String formhash(int uid) {
        return Crypto.md5("formhash#" + uid).substring(0, 8);
    }

    // ---- captcha --------------------------------------------------------------------------

    /** A new captcha: returns its hash; the code is {@link #captcha(String)}. */
    public String newCaptcha() {
        String hash = "S" + UUID.randomUUID().toString().replace("-", "").substring(0, 7);
        String code = Integer.toString(1000 + (int) (Math.random() * 9000));
        captchas.put(hash, code);
        return hash;
    }

    public String captcha(String hash) {
        return hash == null ? null : captchas.get(hash);
    }

    /** True if the answer matches the captcha's code (case-insensitive); the captcha is used up. */
    public boolean checkCaptcha(String hash, String answer) {
        String code = hash == null ? null : captchas.remove(hash);
        return code != null && answer != null && code.equalsIgnoreCase(answer.trim());
    }

    // ---- threads and posts ----------------------------------------------------------------

    public synchronized JSONObject thread(int tid) {
        return find("threads", "tid", tid);
    }

    /** A forum's threads, top ones first (displayorder), then by last post, newest first. */
    public synchronized List<JSONObject> threads(int fid, boolean digestOnly) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject t : where("threads", "fid", fid)) {
            if (!digestOnly || t.getIntValue("digest") > 0) {
                out.add(t);
            }
        }
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = b.getIntValue("displayorder") - a.getIntValue("displayorder");
                return c != 0 ? c : Long.compare(b.getLongValue("lastpost"), a.getLongValue("lastpost"));
            }
        });
        return out;
    }

    /** Threads a member started, newest first. */
    public synchronized List<JSONObject> threadsBy(int uid) {
        return threadsBy(uid, 0);
    }

    /** Threads a member started in a game's forums (root: its root forum, 0 for all), newest first. */
    public synchronized List<JSONObject> threadsBy(int uid, int root) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject t : where("threads", "authorid", uid)) {
            if (root == 0 || rootOf(t.getIntValue("fid")) == root) {
                out.add(0, t);
            }
        }
        return out;
    }

    /** Replies (posts that are not the first) a member wrote, newest first. */
    public synchronized List<JSONObject> repliesBy(int uid) {
        return repliesBy(uid, 0);
    }

    /** Replies a member wrote in a game's forums (root: its root forum, 0 for all), newest first. */
    public synchronized List<JSONObject> repliesBy(int uid, int root) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject p : where("posts", "authorid", uid)) {
            if (p.getIntValue("first") == 0 && (root == 0 || rootOf(p.getIntValue("fid")) == root)) {
                out.add(0, p);
            }
        }
        return out;
    }

    /** The game's root forum that a forum is in (itself if it is one); 0 if unknown. */
    private int rootOf(int fid) {
        JSONObject f = forum(fid);
        while (f != null && f.getIntValue("parent") != 0) {
            f = forum(f.getIntValue("parent"));
        }
        return f == null ? 0 : f.getIntValue("fid");
    }

    public synchronized JSONObject post(int pid) {
        return find("posts", "pid", pid);
    }

    /** A thread's posts in order (the first post first). */
    public synchronized List<JSONObject> posts(int tid) {
        List<JSONObject> out = where("posts", "tid", tid);
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.getIntValue("position") - b.getIntValue("position");
            }
        });
        return out;
    }

    /** Counts a view of the thread. */
    public synchronized void viewed(int tid) {
        JSONObject t = thread(tid);
        if (t != null) {
            t.put("views", t.getIntValue("views") + 1);
        }
    }

    /** Starts a thread with its first post; returns the thread. */
    public synchronized JSONObject newThread(int fid, int uid, String subject, String message, int typeid) {
        JSONObject m = member(uid);
        long now = now();
        JSONObject t = new JSONObject(true);
        t.put("tid", nextId("threads", "tid"));
        t.put("fid", fid);
        t.put("subject", subject);
        t.put("authorid", uid);
        t.put("author", m.getString("username"));
        t.put("dateline", now);
        t.put("lastpost", now);
        t.put("lastposter", m.getString("username"));
        t.put("replies", 0);
        t.put("views", 0);
        t.put("digest", 0);
        t.put("displayorder", 0);
        t.put("typeid", typeid);
        list("threads").add(t);
        addPost(t, m, message, 1);
        m.put("threads", m.getIntValue("threads") + 1);
        return t;
    }

    /** Adds a reply to a thread and a notice to the thread's author; returns the post. */
    public synchronized JSONObject reply(int tid, int uid, String message) {
        JSONObject t = thread(tid);
        JSONObject m = member(uid);
        JSONObject p = addPost(t, m, message, 0);
        t.put("replies", t.getIntValue("replies") + 1);
        t.put("lastpost", p.getLongValue("dateline"));
        t.put("lastposter", m.getString("username"));
        if (t.getIntValue("authorid") != uid) {
            addNotice(t.getIntValue("authorid"), "post", uid,
                    m.getString("username") + " 回复了您的帖子 " + t.getString("subject"), tid, p.getIntValue("pid"));
        }
        return p;
    }

    private JSONObject addPost(JSONObject t, JSONObject m, String message, int first) {
        JSONObject p = new JSONObject(true);
        p.put("pid", nextId("posts", "pid"));
        p.put("tid", t.getIntValue("tid"));
        p.put("fid", t.getIntValue("fid"));
        p.put("authorid", m.getIntValue("uid"));
        p.put("author", m.getString("username"));
        p.put("message", message);
        p.put("dateline", now());
        p.put("first", first);
        p.put("position", posts(t.getIntValue("tid")).size() + 1);
        list("posts").add(p);
        m.put("posts", m.getIntValue("posts") + 1);
        return p;
    }

    // ---- favourites -----------------------------------------------------------------------

    /** A member's favourites, newest first. */
    public synchronized List<JSONObject> favorites(int uid) {
        List<JSONObject> out = where("favorites", "uid", uid);
        Collections.reverse(out);
        return out;
    }

    /** Adds a favourite; null if the thread is unknown or already a favourite. */
    public synchronized JSONObject addFavorite(int uid, int tid) {
        if (thread(tid) == null) {
            return null;
        }
        for (JSONObject f : favorites(uid)) {
            if (f.getIntValue("tid") == tid) {
                return null;
            }
        }
        JSONObject f = new JSONObject(true);
        f.put("favid", nextId("favorites", "favid"));
        f.put("uid", uid);
        f.put("tid", tid);
        f.put("dateline", now());
        list("favorites").add(f);
        return f;
    }

    /** Removes a member's favourite by favid (or, if favid is 0, by tid); false if none. */
    public synchronized boolean removeFavorite(int uid, int favid, int tid) {
        for (JSONObject f : favorites(uid)) {
            if (favid != 0 ? f.getIntValue("favid") == favid : f.getIntValue("tid") == tid) {
                list("favorites").remove(f);
                return true;
            }
        }
        return false;
    }

    // ---- notices --------------------------------------------------------------------------

    public synchronized JSONObject addNotice(int uid, String type, int authorid, String note, int tid, int pid) {
        JSONObject a = member(authorid);
        JSONObject n = new JSONObject(true);
        n.put("id", nextId("notices", "id"));
        n.put("uid", uid);
        n.put("type", type);
        n.put("authorid", authorid);
        n.put("author", a == null ? "" : a.getString("username"));
        n.put("note", note);
        n.put("tid", tid);
        n.put("pid", pid);
        n.put("dateline", now());
        n.put("new", 1);
        list("notices").add(n);
        return n;
    }

    /** A member's notices of a type (null: all), newest first. */
    public synchronized List<JSONObject> notices(int uid, String type) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject n : where("notices", "uid", uid)) {
            if (type == null || type.equals(n.getString("type"))) {
                out.add(0, n);
            }
        }
        return out;
    }

    /** Marks notices read (after they were listed). */
    public synchronized void read(List<JSONObject> notices) {
        for (JSONObject n : notices) {
            n.put("new", 0);
        }
    }

    // ---- private messages -----------------------------------------------------------------

    public synchronized JSONObject sendPm(int from, int to, String message) {
        JSONObject p = new JSONObject(true);
        p.put("pmid", nextId("pms", "pmid"));
        p.put("from", from);
        p.put("to", to);
        p.put("message", message);
        p.put("dateline", now());
        p.put("new", 1);
        list("pms").add(p);
        return p;
    }

    /** Messages between two members, oldest first; those to uid are marked read. */
    public synchronized List<JSONObject> pmsBetween(int uid, int other) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject p : where("pms", null, null)) {
            int f = p.getIntValue("from"), t = p.getIntValue("to");
            if ((f == uid && t == other) || (f == other && t == uid)) {
                out.add(p);
            }
        }
        return out;
    }

    /** A member's conversations: the latest message with each other member, newest first. */
    public synchronized List<JSONObject> conversations(int uid) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        List<Integer> seen = new ArrayList<Integer>();
        List<JSONObject> all = where("pms", null, null);
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject p = all.get(i);
            int other = p.getIntValue("from") == uid ? p.getIntValue("to")
                    : p.getIntValue("to") == uid ? p.getIntValue("from") : -1;
            if (other >= 0 && !seen.contains(other)) {
                seen.add(other);
                out.add(p);
            }
        }
        return out;
    }

    /** Marks the messages to uid read. */
    public synchronized void readPms(int uid, List<JSONObject> pms) {
        for (JSONObject p : pms) {
            if (p.getIntValue("to") == uid) {
                p.put("new", 0);
            }
        }
    }

    /** Deletes the conversation of uid with other (for both); returns how many went. */
    public synchronized int deletePms(int uid, int other) {
        List<JSONObject> gone = pmsBetween(uid, other);
        list("pms").removeAll(gone);
        return gone.size();
    }

    /** Number of unread messages to uid. */
    public synchronized int newPms(int uid) {
        int n = 0;
        for (JSONObject p : where("pms", "to", uid)) {
            n += p.getIntValue("new");
        }
        return n;
    }
}
