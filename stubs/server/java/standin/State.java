package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** What the stand-in keeps in memory from its data file and the requests it is sent. */
public final class State {

    /** A session made by an init request: the sid the app is given, the device and its rc4key. */
    public static final class Session {
        public final String sid;
        public final String eqid;
        public final String rc4key;
        /** The account the session is logged in as, or null. */
        public volatile String account;

        Session(String sid, String eqid, String rc4key, String account) {
            this.sid = sid;
            this.eqid = eqid;
            this.rc4key = rc4key;
            this.account = account;
        }
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, String> deviceKeys = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> signatures = new ConcurrentHashMap<String, String>();
    /** "account#game" → bound manager id ("" when VIP without a manager). */
    private final Map<String, String> vipBindings = new ConcurrentHashMap<String, String>();
    /** manager id → online status (ONLINE, LEAVE, BUSY, OFFLINE, HIDE). */
    private final Map<String, String> managerStatus = new ConcurrentHashMap<String, String>();
    private final List<String> logRows = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile int apkDownloads;

    Session newSession(String eqid, String rc4key, String account) {
        Session s = new Session(UUID.randomUUID().toString().replace("-", ""), eqid, rc4key, account);
        sessions.put(s.sid, s);
        deviceKeys.put(eqid, rc4key);
        return s;
    }

    public Session session(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    /** The rc4key the device (eqid) sent in its latest init. */
    public String deviceKey(String eqid) {
        return deviceKeys.get(eqid);
    }

    /** Issues (and keeps) a new login token for the account; init accepts it as logged in. */
    public String issueToken(String account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(account, token);
        return token;
    }

    public boolean tokenValid(String account, String token) {
        return account != null && token != null && !token.isEmpty() && token.equals(tokens.get(account));
    }

    public void dropToken(String account) {
        tokens.remove(account);
    }

    void putSignature(String uuid, String signature) {
        signatures.put(uuid, signature);
    }

    /** The push signature last handed to the device uuid, or null. */
    public String signature(String uuid) {
        return signatures.get(uuid);
    }

    /** Bound manager id of a VIP account for a game; "" if VIP and unbound; null if not VIP. */
    public String vipManager(String account, String game) {
        return vipBindings.get(account + "#" + game);
    }

    public void setVip(String account, String game, String managerId) {
        vipBindings.put(account + "#" + game, managerId == null ? "" : managerId);
    }

    public String managerStatus(String managerId) {
        String s = managerStatus.get(managerId);
        return s == null ? "OFFLINE" : s;
    }

    public void setManagerStatus(String managerId, String status) {
        managerStatus.put(managerId, status);
    }

    void addLogRows(List<String> rows) {
        logRows.addAll(rows);
    }

    /** Every statistics-log row received, in order. */
    public List<String> logRows() {
        synchronized (logRows) {
            return new ArrayList<String>(logRows);
        }
    }

    void addRequest(String line) {
        requests.add(line);
    }

    /** Every request seen, as "METHOD host/path?query", in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    void countApkDownload() {
        apkDownloads++;
    }

    public int apkDownloads() {
        return apkDownloads;
    }
}
