package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The stand-in for every server the app talks to. It listens on 127.0.0.1 and routes by the
 * Host header and path; the JVM running the app maps the code's host names to 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/hosts, so the URLs in the code stay as written (port 80).
 * The hosts the code names with https are answered the same on port 443, with the key and
 * certificate of the keystore that the system property standin.keystore names (the build makes
 * target/standin.p12, password "standin", and the test JVM trusts it); without it, no HTTPS.
 * Its data starts from a JSON data file (stubs/data/standin.json); what it is sent is kept in
 * {@link State}. Each area of endpoints is one class that adds its routes to the {@link Router}.
 */
public final class StandInServer {

    private static final int HTTPS_PORT = 443;
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor;
    private final Router router = new Router();
    private final JSONObject data;
    private final State state = new State();
    /** The chat server's action table, for later areas to add actions to. */
    final VipArea vip;
    /** The push server's MQTT broker, for tests and runs to push messages through. */
    public final PushBroker push;

    private StandInServer(int port, JSONObject data) throws IOException {
        this.data = data;
        new InitArea(this);
        new CmsArea(this);
        new StatsArea(this);
        new DiscoverArea(this);
        vip = new VipArea(this);
        new PushArea(this);
        push = new PushBroker(this);
        new AccountArea(this);
        new ServiceArea(this);
        new NewsArea(this);
        new ForumLoginArea(this);
        new ForumXArea(this);
        new ForumX32Area(this);
        pages(data, null);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        };
        http.createContext("/", handler);
        String keystore = System.getProperty("standin.keystore");
        if (keystore != null) {
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTPS_PORT), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(Paths.get(keystore))));
            https.setExecutor(executor);
            https.createContext("/", handler);
            https.start();
        } else {
            https = null;
        }
        http.start();
    }

    /**
     * A page link of the data file ("link", "redirect" or "url": http://HOST/PATH) that no area
     * answers is answered with a plain page named by the link (routes added last, so an area's wins).
     */
    private void pages(Object node, String key) {
        if (node instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
                pages(e.getValue(), e.getKey());
            }
        } else if (node instanceof JSONArray) {
            for (Object o : (JSONArray) node) {
                pages(o, key);
            }
        } else if (node instanceof String && ((String) node).startsWith("http://")
                && ("link".equals(key) || "redirect".equals(key) || "url".equals(key))) {
            String link = ((String) node).replaceFirst("[?#].*", "");
            int slash = link.indexOf('/', 7);
            String host = slash < 0 ? link.substring(7) : link.substring(7, slash);
            router.add(host, slash < 0 ? "/" : link.substring(slash), new Router.Handler() {
                @Override
                public Router.Reply handle(Router.Request req) {
                    return Router.Reply.text("<html><head><title>" + req.host + req.path + "</title></head><body><p>"
                            + "http://" + req.host + req.path + "</p></body></html>", "text/html; charset=utf-8");
                }
            });
        }
    }

    /** A TLS context with the keystore's key and certificate. */
    private static SSLContext sslContext(Path keystore) throws IOException {
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new IOException("keystore " + keystore + ": " + e, e);
        }
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with the data file's contents. */
    public static StandInServer start(int port, Path dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        return new StandInServer(port, JSON.parseObject(text, Feature.OrderedField));
    }

    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
        push.stop();
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The data the server answers from, as loaded from the data file (live: changes show in replies). */
    public JSONObject data() {
        return data;
    }

    public State state() {
        return state;
    }

    public Router router() {
        return router;
    }

    /** The data file's user with this account, or null. */
    public JSONObject user(String account) {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; users != null && account != null && i < users.size(); i++) {
            if (account.equalsIgnoreCase(users.getJSONObject(i).getString("account"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The JSON the app sent in the "data" parameter, Base64(RC4(rc4key, json)) under the rc4key of
     * the session named by the "sid" parameter; null if the sid is unknown or the data unreadable.
     */
    public JSONObject sessionData(Router.Request req) {
        State.Session session = state.session(req.param("sid"));
        String text = session == null ? null : Crypto.rc4Decode(session.rc4key, req.param("data"));
        try {
            return text == null ? null : JSON.parseObject(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Router.Reply reply;
        try {
            Router.Request req = new Router.Request(ex);
            state.addRequest(req.toString());
            Router.Handler handler = router.find(req);
            reply = handler == null ? Router.Reply.status(404, "no stand-in for " + req.host + req.path)
                    : handler.handle(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Router.Reply.status(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    /** Usage: StandInServer [port (80)] [data file (stubs/data/standin.json)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/data/standin.json");
        StandInServer server = start(port, dataFile);
        System.out.println("stand-in server on 127.0.0.1:" + server.port()
                + (server.https == null ? "" : " and " + HTTPS_PORT + " (https)") + " from " + dataFile);
    }
}
