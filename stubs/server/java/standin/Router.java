package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;

/**
 * Routes a request by its Host header (port dropped) and path. A path ending in "*" matches
 * every path with that prefix; otherwise the path must match exactly. First match wins.
 */
public final class Router {

    public interface Handler {
        Reply handle(Request req) throws Exception;
    }

    private static final class Route {
        final String host;
        final String path;
        final boolean prefix;
        final Handler handler;

        Route(String host, String path, Handler handler) {
            this.host = host.toLowerCase();
            this.prefix = path.endsWith("*");
            this.path = prefix ? path.substring(0, path.length() - 1) : path;
            this.handler = handler;
        }

        boolean matches(Request req) {
            return host.equals(req.host) && (prefix ? req.path.startsWith(path) : path.equals(req.path));
        }
    }

    private final List<Route> routes = new ArrayList<Route>();

    public synchronized void add(String host, String path, Handler handler) {
        routes.add(new Route(host, path, handler));
    }

    synchronized Handler find(Request req) {
        for (Route r : routes) {
            if (r.matches(req)) {
                return r.handler;
            }
        }
        return null;
    }

    /** One request: host, path, query and form parameters (UTF-8 decoded), body. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final byte[] body;
        /** The request's headers (names case-insensitive). */
        public final com.sun.net.httpserver.Headers headers;
        public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

        Request(HttpExchange ex) throws Exception {
            method = ex.getRequestMethod();
            headers = ex.getRequestHeaders();
            String h = ex.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase();
            int colon = h.lastIndexOf(':');
            host = colon > 0 && h.indexOf(']') < colon ? h.substring(0, colon) : h;
            path = ex.getRequestURI().getPath();
            query = ex.getRequestURI().getRawQuery();
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            body = out.toByteArray();
            parse(query);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String raw) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                List<String> list = params.get(k);
                if (list == null) {
                    list = new ArrayList<String>();
                    params.put(k, list);
                }
                list.add(v);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        /** First value of a parameter, or null. */
        public String param(String name) {
            List<String> list = params.get(name);
            return list == null || list.isEmpty() ? null : list.get(0);
        }

        /** A parameter as a whole number, or def when it is missing or not one. */
        public int num(String name, int def) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query);
        }
    }

    /** A reply: status, content type and bytes. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object value) {
            return text(JSON.toJSONString(value), "application/json; charset=utf-8");
        }

        public static Reply text(String text) {
            return text(text, "text/plain; charset=utf-8");
        }

        public static Reply text(String text, String contentType) {
            return new Reply(200, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply status(int status, String message) {
            return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
        }
    }
}
