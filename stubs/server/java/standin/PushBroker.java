package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * The push server's stand-in: an MQTT broker (Moquette) on 127.0.0.1 at the init's
 * pomelo_android_port (the init's pomelo_android_host resolves here), plus the push server's part.
 * It reads what devices publish and answers on the topics the push service listens to:
 * "d/register" → "d/registerack", "d/bind" and "d/reg_bind" → "d/bindack" (code 200 when the
 * signature is the one the signature host last gave that uuid, 470 when none was given, else 450),
 * "d/cancel_bind" → "d/cancel_bindack", "reconnect2" → "reconnect2_ack" (re-binds the users whose
 * signatures hold, 400 with the others as "d:u;..", then sends again what was pushed since the
 * times given), "ping" → "pong", "uninstall" → "uninstallack"; "d/ack" is kept. It keeps devices,
 * the accounts bound to them, the messages pushed and the acks. {@link #push} (and
 * POST/GET http://push.example/push?domain=&type=broadcast|attachment|specify&user=&content=)
 * pushes a message, in the push service's form [{msgId,timestamp,user?,message:{content}}]: a
 * broadcast or attachment to every device, a specify message only to the device the user is bound
 * to (none if unbound; reconnect2 sends it later). Every client subscribes to "#", so what the
 * broker publishes reaches the device's session; a message for one device goes to its session alone.
 */
public final class PushBroker {

    private static final String SELF = "push-server";

    private final Server broker = new Server();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    /** deviceId → domains registered. */
    private final Map<String, Set<String>> devices = new ConcurrentHashMap<String, Set<String>>();
    /** "domain:user" → deviceId the account is bound to. */
    private final Map<String, String> bound = new ConcurrentHashMap<String, String>();
    /** deviceId → MQTT client id of the connection that last published for it. */
    private final Map<String, String> clients = new ConcurrentHashMap<String, String>();
    /** Messages pushed, each with its "topic". */
    private final List<JSONObject> pushed = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** What devices published, as "topic payload". */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** msgIds acknowledged by devices. */
    private final Set<String> acked = ConcurrentHashMap.newKeySet();
    private final StandInServer server;

    PushBroker(final StandInServer server) throws java.io.IOException {
        this.server = server;
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", server.data().getJSONObject("init").getString("pomelo_android_port"));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("netty.epoll", "false");
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return SELF;
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                if (!SELF.equals(msg.getClientID())) {
                    try {
                        answer(msg.getClientID(), msg.getTopicName(),
                                msg.getPayload().toString(StandardCharsets.UTF_8));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
        server.router().add("push.example", "/push", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                return Router.Reply.json(push(req.param("domain"), req.param("type"), req.param("user"),
                        req.param("content")));
            }
        });
    }

    void stop() {
        broker.stopServer();
    }

    /** Pushes content on "domain/type" (specify: to the user); returns the message as sent. */
    public JSONObject push(String domain, String type, String user, String content) {
        JSONObject m = new JSONObject(true);
        m.put("msgId", "m" + ids.incrementAndGet());
        m.put("timestamp", System.currentTimeMillis());
        if (user != null && !user.isEmpty()) {
            m.put("user", user);
        }
        JSONObject body = new JSONObject();
        body.put("content", content);
        m.put("message", body);
        JSONObject kept = (JSONObject) m.clone();
        kept.put("topic", domain + "/" + type);
        pushed.add(kept);
        JSONArray array = new JSONArray();
        array.add(m);
        if ("specify".equals(type)) {
            String device = bound.get(domain + ":" + user);
            String client = device == null ? null : clients.get(device);
            if (client != null) {
                publishTo(client, domain + "/" + type, array.toJSONString());
            }
        } else {
            publish(domain + "/" + type, array.toJSONString());
        }
        return m;
    }

    public boolean acked(String msgId) {
        return acked.contains(msgId);
    }

    /** The device the account is bound to in the domain, or null. */
    public String boundDevice(String domain, String user) {
        return bound.get(domain + ":" + user);
    }

    /** The payloads devices published on the topic, in order. */
    public List<String> received(String topic) {
        List<String> out = new ArrayList<String>();
        synchronized (received) {
            for (String r : received) {
                if (r.startsWith(topic + " ")) {
                    out.add(r.substring(topic.length() + 1));
                }
            }
        }
        return out;
    }

    private void answer(String client, String topic, String payload) {
        received.add(topic + " " + payload);
        JSONObject in = payload.startsWith("{") ? JSON.parseObject(payload) : new JSONObject();
        if (in.getString("deviceId") != null) {
            clients.put(in.getString("deviceId"), client);
        }
        int slash = topic.indexOf('/');
        String domain = slash < 0 ? null : topic.substring(0, slash);
        String type = topic.substring(slash + 1);
        JSONObject out = new JSONObject(true);
        out.put("code", 200);
        if (in.containsKey("msgId")) {
            out.put("msgId", in.getString("msgId"));
        }
        if ("register".equals(type) || "bind".equals(type)) {
            devices.computeIfAbsent(in.getString("deviceId"), k -> ConcurrentHashMap.newKeySet()).add(domain);
        }
        switch (type) {
            case "register":
                publish(domain + "/registerack", out.toJSONString());
                break;
            case "bind":
            case "reg_bind":
                String given = server.state().signature(in.getString("user"));
                out.put("code", given == null ? 470 : given.equals(in.getString("signature")) ? 200 : 450);
                out.put("user", in.getString("user"));
                if (out.getIntValue("code") == 200) {
                    bound.put(domain + ":" + in.getString("user"), in.getString("deviceId"));
                }
                publish(domain + "/bindack", out.toJSONString());
                break;
            case "cancel_bind":
                bound.remove(domain + ":" + in.getString("user"));
                out.put("user", in.getString("user"));
                publish(domain + "/cancel_bindack", out.toJSONString());
                break;
            case "ack":
                Collections.addAll(acked, in.getString("msgIds").split(";"));
                break;
            case "ping":
                publish("pong", "{}");
                break;
            case "uninstall":
                for (String d : in.getString("domains").split(";")) {
                    Set<String> domains = devices.get(in.getString("deviceId"));
                    if (domains != null) {
                        domains.remove(d);
                    }
                }
                publish("uninstallack", "{}");
                break;
            case "reconnect2":
                reconnect(client, in);
                break;
            default:
                break;
        }
    }

    /**
     * reconnect2: users "d:u:ts:sig;..", broadcast and attachment "d:ts;..". What was missed goes to
     * the reconnecting device only, specify messages only for the users it is bound to again.
     */
    private void reconnect(String client, JSONObject in) {
        String device = in.getString("deviceId");
        StringBuilder failed = new StringBuilder();
        StringBuilder domains = new StringBuilder();
        List<String[]> since = new ArrayList<String[]>();
        for (String entry : split(in.getString("users"))) {
            String[] f = entry.split(":", -1);
            if (f.length < 4) {
                continue;
            }
            if (!f[3].isEmpty() && f[3].equals(server.state().signature(f[1]))) {
                bound.put(f[0] + ":" + f[1], device);
                since.add(new String[] {f[0] + "/specify", f[2], f[1]});
                if (domains.indexOf(f[0]) < 0) {
                    domains.append(domains.length() == 0 ? "" : ",").append(f[0]);
                }
            } else {
                failed.append(failed.length() == 0 ? "" : ";").append(f[0]).append(':').append(f[1]);
            }
        }
        for (String kind : new String[] {"broadcast", "attachment"}) {
            for (String entry : split(in.getString(kind))) {
                int c = entry.lastIndexOf(':');
                since.add(new String[] {entry.substring(0, c) + "/" + kind, entry.substring(c + 1), null});
            }
        }
        JSONObject out = new JSONObject(true);
        out.put("code", failed.length() == 0 ? 200 : 400);
        out.put("domains", domains.toString());
        out.put("users", failed.toString());
        publish("reconnect2_ack", out.toJSONString());
        for (String[] s : since) {
            JSONArray missed = new JSONArray();
            synchronized (pushed) {
                for (JSONObject m : pushed) {
                    if (m.getString("topic").equals(s[0]) && m.getLongValue("timestamp") > parse(s[1])
                            && (s[2] == null || s[2].equals(m.getString("user")))) {
                        JSONObject copy = (JSONObject) m.clone();
                        copy.remove("topic");
                        missed.add(copy);
                    }
                }
            }
            if (!missed.isEmpty()) {
                publishTo(client, s[0], missed.toJSONString());
            }
        }
    }

    private static String[] split(String s) {
        return s == null || s.isEmpty() ? new String[0] : s.split(";");
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Publishes the payload on the topic as the push server to the one client's session. Moquette
     * 0.17 has no public call for this; its own router (the broker's PostOffice.publish2Subscribers,
     * whose last argument keeps only the named clients) does it, as it does for internalPublish.
     */
    private void publishTo(String client, String topic, String payload) {
        ByteBuf buf = Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8);
        try {
            Field dispatcher = Server.class.getDeclaredField("dispatcher");
            dispatcher.setAccessible(true);
            Object postOffice = dispatcher.get(broker);
            Method route = postOffice.getClass().getDeclaredMethod("publish2Subscribers", ByteBuf.class,
                    Topic.class, MqttQoS.class, Set.class);
            route.setAccessible(true);
            route.invoke(postOffice, buf, new Topic(topic), MqttQoS.AT_LEAST_ONCE, Collections.singleton(client));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("publish to " + client, e);
        } finally {
            buf.release();
        }
    }

    /** Publishes the payload on the topic as the push server, to every session. */
    public void publish(String topic, String payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8))
                .build(), SELF);
    }
}
