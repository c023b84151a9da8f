/*
 * Static helpers for a push client: they build outgoing messages as JSON strings and topic
 * strings, turn JSON replies into Event objects, and deliver events to handlers stored per
 * Context. They also supply message ids, random wait times, a device identifier, the highest
 * running service version and a plain HTTP GET. transformJSONData and transformEvent are the two
 * ends of the message path: the first fills fields from positional string arguments chosen by
 * MessageType, the second reads a reply's code and maps the reply type to an EventType. The only
 * mutable state is the static counter behind generateMsgId.
 */
package com.netease.pushservice.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private final static String LOGTAG = LogUtil.makeLogTag(Utils.class);

    /**
     * Counter shared by generateMsgId calls of every type, so a number is used once per process
     * until it wraps; it is static and not persisted, so each process starts again at 0.
     */
    private static long id = 0;

    /**
     * transform mqtt topic
     * 
     * @param type
     *            message type
     * @return sring topic
     */
    public static String transformTopic(MessageType type, String uuid) {
        LogUtil.d(LOGTAG, "transformTopic()...");
        // Joins uuid and the type's name with a slash, e.g. uuid "abc" and a type printing as
        // "ordinary" give "abc/ordinary".
        StringBuffer buffer = new StringBuffer();
        buffer.append(uuid);
        buffer.append("/");
        buffer.append(type.toString());
        return buffer.toString();
    }

    /**
     * transform system event
     * 
     * @param type
     *            original message type
     * @param jsonData
     *            the reply json data string
     * @return event
     */
    public static Event transformEvent(MessageType type, String jsonData) {
        LogUtil.d(LOGTAG, "transformEvent()...");
        Event event = new Event();
        JSONObject jsonObj;
        int code = 0;
        try {
            // A reply that is not valid JSON or has no integer "code" throws here, so the method
            // returns null and callers must handle a missing event.
            jsonObj = new JSONObject(jsonData);
            event.setMsg(jsonObj);
            code = jsonObj.getInt("code");
        } catch (JSONException e1) {
            LogUtil.e(LOGTAG, "new JSONObject failed --> JSON exception ", e1);
            return null;
        }
        
        // Only code 200 counts as success; any other code becomes an Error whose description is
        // looked up by the code's decimal text in ConfigManager.codeProps, and is left unset when
        // that table is not loaded.
        if(code == 200) {
            event.setSuccess(true);
            event.setError(null);
        }else{
            com.netease.pushservice.event.Error error = new com.netease.pushservice.event.Error();
            error.setErrorType(code);
            String errorDescription = null;
            if(ConfigManager.codeProps != null) {
                errorDescription =  ConfigManager.codeProps.getProperty(String.valueOf(code));
                error.setErrorDes(errorDescription); 
            }
            event.setError(error);
        }
        
        // Only acknowledgement and service-state types have an EventType; any other type returns
        // null even though the reply parsed.
        switch (type) {
        case registerack:
            event.setType(EventType.REGISTER);
            break;
        case bindack:
            event.setType(EventType.BIND_ACCOUNT);
            break;
        case cancel_bindack:
            event.setType(EventType.CANCEL_BIND_ACCOUNT);
            break;
        case reportInfoack:
            event.setType(EventType.REPORT_INFORMATION);
            break;
        case service_connect:
            event.setType(EventType.SERVICE_CONNECT);
            break;
        case service_connect_failed:
            event.setType(EventType.SERVICE_CONNECT_FAILED);
            break;
        case service_disconnect:
            event.setType(EventType.SERVICE_DISCONNECT);
            break;
        case service_send_failed:
            event.setType(EventType.SERVICE_SEND_FAILED);
            break;
        case service_heartbeat_failed:
            event.setType(EventType.SERVICE_HEARTBEAT_FAILED);
            break;
        default:
            LogUtil.e(LOGTAG, "error system message type");
            return null;
        }
        LogUtil.d(LOGTAG, "event success is : " + event.isSuccess() + " event type: " + event.getType().toString());
        return event;
    }

    /**
     * transform json data string
     * 
     * @param type
     *            message type
     * @param properties
     *            key and value map
     * @param topics
     *            message topic
     * @param pargs
     *            multiple parameters
     * @return message json data string
     */
    public static String transformJSONData(MessageType type, Map properties, Set<String> topics,
            String... pargs) {
        LogUtil.d(LOGTAG, "transformJSONData()...");
        JSONObject jsonObj = new JSONObject();
        // add properties to the json object
        if (properties != null) {
            // Properties are written before the type-specific fields, so a property whose key
            // matches a field set below is overwritten by it; keys and values go in through
            // toString.
            Iterator<Map.Entry<String, String>> iter = properties.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                try {
                    jsonObj.put(entry.getKey().toString(), entry.getValue().toString());
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Topics are joined with ";" in the set's iteration order, e.g. a set holding "a" and "b"
        // can give "a;b"; with a null set the text stays empty.
        String[] topicArray = null;
        String topic = "";
        if (topics != null) {
            topicArray = (String[]) topics.toArray(new String[topics.size()]);
            for (int i = 0; i < topicArray.length; i++) {
                if (i != topicArray.length - 1) {
                    topic += topicArray[i] + ";";
                } else {
                    topic += topicArray[i];
                }
            }
        }
        // i walks pargs in the order each case expects, so callers must pass at least as many
        // values as the chosen case reads, in that order.
        int i = 0;
        switch (type) {
        // register reads seven values, deviceId through msgId; bind reads those seven and then
        // five more, user through expire_time.
        case register:
        case bind:
            try {
                jsonObj.put("deviceId", pargs[i++]);
                jsonObj.put("deviceModel", pargs[i++]);
                jsonObj.put("osVersion", pargs[i++]);
                jsonObj.put("sdkVersion", pargs[i++]);
                jsonObj.put("productVersion", pargs[i++]);
                jsonObj.put("productKey", pargs[i++]);
                jsonObj.put("msgId", pargs[i++]);
                if (type == MessageType.bind) {
                    jsonObj.put("user", pargs[i++]);
                    jsonObj.put("timestamp", pargs[i++]);
                    jsonObj.put("signature", pargs[i++]);
                    jsonObj.put("nonce", pargs[i++]);
                    jsonObj.put("expire_time", pargs[i]);
                }
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add register|bind message failed--> JSON exception ", e);
            }
            break;
        // Here pargs[0] is a flag, not a field, so pre-increment starts reading at pargs[1] and
        // this case needs nine values.
        case reg_bind:
            try {
                jsonObj.put("user", pargs[++i]);
                jsonObj.put("deviceId", pargs[++i]);
                jsonObj.put("timestamp", pargs[++i]);
                jsonObj.put("msgId", pargs[++i]);
                jsonObj.put("signature", pargs[++i]);
                jsonObj.put("productKey", pargs[++i]);
                jsonObj.put("nonce", pargs[++i]);
                jsonObj.put("expire_time", pargs[++i]);
                // When the flag is exactly "yes" the nonce just written is dropped, so the message
                // carries every other field but not the nonce.
                if(pargs[0].equals("yes")) {
                    if(jsonObj.has("nonce")){
                        jsonObj.remove("nonce");
                    }
                }
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add reg_bind message failed--> JSON exception ", e);
            }
            break;
        // Reads user, msgId and deviceId from the first three values.
        case cancel_bind:
            try {
                jsonObj.put("user", pargs[i++]);
                jsonObj.put("msgId", pargs[i++]);
                jsonObj.put("deviceId", pargs[i]);
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add cancel_bind message failed --> JSON exception ", e);
            }
            break;
        // ordinary and reportInfo share one layout: msgId, domain, deviceId.
        case ordinary:
            try {
                jsonObj.put("msgId", pargs[i++]);
                jsonObj.put("domain", pargs[i++]);
                jsonObj.put("deviceId", pargs[i]);
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add ordinary message failed --> JSON exception ", e);
            }
            break;
        case reportInfo:
            try {
                jsonObj.put("msgId", pargs[i++]);
                jsonObj.put("domain", pargs[i++]);
                jsonObj.put("deviceId", pargs[i]);
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add report information message failed --> JSON exception ", e);
            }
            break;
        // Reads three values; "users" is added from the joined topics only when a topic set was
        // passed.
        case reconnect:
            try {
                jsonObj.put("deviceId", pargs[i++]);
                jsonObj.put("broadcast", pargs[i++]);
                jsonObj.put("attachment", pargs[i++]);
                if (topicArray != null) {
                    jsonObj.put("users", topic);
                }
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add reconnect message failed --> JSON exception ", e);
            }
            break;
        // Empty strings mark fields to leave out, and i still advances past them, e.g. {"d1", "",
        // "x", ""} writes deviceId "d1" and attachment "x" only; unlike reconnect, users comes
        // from the fourth value, not from topics.
        case reconnect2:
            try {
                jsonObj.put("deviceId", pargs[i++]);
                if(!pargs[i].equals("")) {
                    jsonObj.put("broadcast", pargs[i++]);
                }else i++;
                if(!pargs[i].equals("")) {
                    jsonObj.put("attachment", pargs[i++]);
                }else i++;
                if(!pargs[i].equals("")) {
                    jsonObj.put("users", pargs[i++]);
                }
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add reconnect2 message failed --> JSON exception ", e);
            }
            break;
        // Reads only deviceId; domains is the joined topic text, which is empty when no set was
        // passed.
        case uninstall:
            try {
                jsonObj.put("deviceId", pargs[i]);
                jsonObj.put("domains", topic);
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add uninstall message failed --> JSON exception ", e);
            }
            break;
        // Reads key and platform from the first two values.
        case verify:
            try {
                jsonObj.put("key", pargs[i++]);
                jsonObj.put("platform", pargs[i]);
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add verify message failed --> JSON exception ", e);
            }
            break;
        // All service-state types carry just the code taken from the first value.
        case service_connect:
        case service_connect_failed:
        case service_disconnect:
        case service_send_failed:
        case service_heartbeat_failed:
            try {
                jsonObj.put("code", pargs[i]);
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add service_event message failed --> JSON exception ", e);
            }
            break;
        // msgIds is the joined topic text; a third value adds a timestamp unless it is null.
        case ack:
            try {
                jsonObj.put("user", pargs[i++]);
                jsonObj.put("msgIds", topic);
                jsonObj.put("types", pargs[i++]);
                if(pargs[i] != null) {
                    jsonObj.put("timestamp", pargs[i++]);
                }
                
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add ack message failed --> JSON exception ", e);
            }
            break;
        // Same layout as reconnect.
        case offline:
            try {
                jsonObj.put("deviceId", pargs[i++]);
                jsonObj.put("broadcast", pargs[i++]);
                jsonObj.put("attachment", pargs[i++]);
                if (topicArray != null) {
                    jsonObj.put("users", topic);
                }
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "add offline message failed --> JSON exception ", e);
            }
            break;
        // Unknown types send only the copied properties.
        default:
            LogUtil.d(LOGTAG, "error message type");
            break;
        }
        return jsonObj.toString();
    }

    /**
     * random wait time
     * 
     * @param multiple
     *            the multiple number of initial wait time
     * @return random wait time
     */
    public static int randomWaitTime(int multiple) {
        LogUtil.d(LOGTAG, "randomWaitTime()...");
        Random random = new Random();
        // nextDouble is in [0, 1); values below 0.5 are shifted up by 0.5, so the factor always
        // lies in [0.5, 1).
        double nextRan = random.nextDouble();
        nextRan = nextRan < 0.5 ? (nextRan + 0.5) : nextRan;
        // Truncates toward zero, e.g. multiple 1000 with a draw of 0.2 becomes 0.7 and gives 700;
        // the result stays between half of multiple and just under it.
        int time = (int) ((double) multiple * nextRan);
        LogUtil.d(LOGTAG, "generate a random long number : " + time);
        return time;
    }

    /**
     * process message event
     * 
     * @param eventMap
     *            the map of all events
     * @param eventType
     *            the special event type
     */
    public static void processEvent(Map<Context, List<EventHandler>> eventMap, EventType eventType) {
        LogUtil.d(LOGTAG, "processEvent()...");
        // Every handler in every Context's list is called, in map and list order; Contexts mapped
        // to a null list are skipped.
        Iterator<Map.Entry<Context, List<EventHandler>>> iter = eventMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Context, List<EventHandler>> entry = iter.next();
            if (entry.getValue() != null) {
                Iterator<EventHandler> eventIter = entry.getValue().iterator();
                while (eventIter.hasNext()) {
                    EventHandler eh = eventIter.next();
                    // Each handler gets its own Event marked as a success with no error, so one
                    // handler's changes to it do not reach the next.
                    Event e = new Event();
                    e.setSuccess(true);
                    e.setType(eventType);
                    e.setError(null);
                    eh.processEvent(e);
                }
            }
        }
    }

    /**
     * add event
     * 
     * @param eventMap
     *            current storage event map
     * @param context
     *            the context of application
     * @param eventHandler
     *            the current event handler
     */
    public static void addEvent(Map<Context, List<EventHandler>> eventMap, Context context, EventHandler eventHandler) {
        LogUtil.d(LOGTAG, "addEvent()...");
        List<EventHandler> eventList = null;
        // A Context seen for the first time gets a new list; the put below stores it, and
        // re-stores an existing list harmlessly.
        if (!eventMap.containsKey(context)) {
            eventList = new ArrayList<EventHandler>();
        } else {
            eventList = eventMap.get(context);
        }
        // No duplicate check, so adding the same handler twice makes processEvent call it twice.
        eventList.add(eventHandler);
        eventMap.put(context, eventList);
    }
    
    /**
     * get all the domains that will send register message
     * 
     * @return the set of all domains
     */
    public static Set<String> getAllRegisterDomains() {
        LogUtil.d(LOGTAG, "getAllRegisterDomains()...");
        // Each stored value is passed through FileUtil.binary2str; values that decode to null or
        // empty are skipped.
        Properties p = FileUtil.getAllProperties("register_domain.dat");
        if (p != null) {
            Set<String> domainSet = new HashSet<String>();
            for (Object key : p.keySet()) {
                String value = FileUtil.binary2str(p.getProperty(key.toString()));
                if (value != null) {
                    if (!value.equals("")) {
                        domainSet.add(value);
                    }
                }
            }
            // Returns null rather than an empty set, so callers must check for null both when the
            // file is missing and when it holds no usable entries.
            return domainSet.size() == 0 ? null : domainSet;
        }
        return null;

    }

    /**
     * generate msg id
     * 
     * @param type
     *            current message type
     * @return msg id
     */
    public static String generateMsgId(MessageType type) {
        LogUtil.d(LOGTAG, "generateMsgId()...");
        String msgId = null;
        // Resets before use so the increments below never overflow past Long.MAX_VALUE.
        if (id == Long.MAX_VALUE) {
            id = 0;
        }
        // Each id is a one-letter prefix per type plus the shared counter, e.g. a fresh counter
        // gives "r0" for register and then "b1" for bind; other types get null and leave the
        // counter unchanged.
        switch (type) {
        case register:
            msgId = "r" + id++;
            break;
        case bind:
            msgId = "b" + id++;
            break;
        case cancel_bind:
            msgId = "c" + id++;
            break;
        case ordinary:
            msgId = "s" + id++;
            break;
        case reportInfo:
            msgId = "i" + id++;
            break;
        default:
            LogUtil.d(LOGTAG, "error message type to generate message id.");
            break;
        }
        return msgId;
    }

    /**
     * Check whether the service has other version whose
     * version is larger than current running service's version
     * 
     * @param context
     *            current application context
     * @return true|false
     */
    public static boolean hasLargerVersionService(Context context) {
        LogUtil.d(LOGTAG, "hasLargerVersionService()...");
        // getServiceVersion returns -1 when no matching service is started, so this is true only
        // when a started service's number is 2 or more.
        return Utils.getServiceVersion(context) > 1 ? true : false;
    }

    /**
     * get service version number
     * 
     * @param context
     *            current context
     * @return version number
     */
    public static int getServiceVersion(Context context) {
        LogUtil.d(LOGTAG, "getServiceVersion()...");
        int version = -1;
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to Integer.MAX_VALUE entries so that every running service is listed.
        List<ActivityManager.RunningServiceInfo> services = mActivityManager.getRunningServices(Integer.MAX_VALUE);
        if (services.size() != 0) {
            for (int j = 0; j < services.size(); j++) {
                ActivityManager.RunningServiceInfo info = services.get(j);
                ComponentName c = info.service;
                // Matches services whose class name contains the versioned service prefix, and
                // counts only those that are started.
                if (c.getClassName().contains("com.netease.pushservice.core.PushLMessageService_V")) {
                    if (info.started) {
                        String className = c.getClassName();
                        // The text after the prefix is parsed as the version, e.g. a suffix of "3"
                        // gives 3; the highest value found wins, so matching names must end in
                        // digits or parseInt throws.
                        int check = Integer
                                .parseInt(className.substring("com.netease.pushservice.core.PushLMessageService_V"
                                        .length()));
                        if (check > version) {
                            version = check;
                        }
                    }
                }
            }
        }
        return version;
    }

    /**
     * generate the uuid
     * 
     * @param context
     *            the current context
     * @return the string uuid
     */
    public static String generateUUID(Context context) {
        LogUtil.d(LOGTAG, "generateUUID()...");
        String mac = null;
        try {
            // Prefers the telephony device id and falls back to the Wi-Fi MAC address when that is
            // null or empty; an exception is logged and leaves whatever value was already
            // obtained.
            mac = getPhoneIMEI(context);
            if (TextUtils.isEmpty(mac)) {
                mac = getWifiMacAddress(context);
            }
        } catch (Exception e) {
            LogUtil.e(LOGTAG, "get wifi mac address failed", e);
        }
        // A missing identifier becomes empty text, so the result is never null and always ends
        // with the fixed suffix.
        if (mac == null) {
            mac = "";
        }
        mac += "_G5";
        LogUtil.d("uuid is :", mac);
        return mac;
    }

    /**
     * Reads the device id through TelephonyManager.getDeviceId; it may be null.
     */
    private static String getPhoneIMEI(Context context) {
        LogUtil.d(LOGTAG, "getPhoneIMEI()...");
        TelephonyManager mTelephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei = mTelephonyMgr.getDeviceId();
        return imei;
    }
    
    /**
     * Reads the MAC address reported for the current Wi-Fi connection.
     */
    private static String getWifiMacAddress(Context context) {
        LogUtil.d(LOGTAG, "getWifiMacAddress()...");

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    public static String getHttpResponse(String urlStr) {
        LogUtil.d(LOGTAG, "getHttpResponse()...");
        HttpURLConnection conn = null;
        String jsonStr = "";
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Waits up to 5 seconds to connect and 3 seconds for each read before giving up.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            // Lines are joined without separators, which suits a single JSON body but drops the
            // line breaks.
            while ((line = rd.readLine()) != null) {
                jsonStr += line;
            }
            rd.close();
        } catch (Exception e) {
            // Any failure is only logged, so the caller gets an empty string or whatever was read
            // before the error.
            LogUtil.e(LOGTAG, "http request error", e);
        } finally {
            // The connection is closed on every path, success or failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return jsonStr;
    }

    public static int getRandomNum(int top) {
        Random rand = new Random();
        // Returns a value from 0 up to top minus one; top must be positive or nextInt throws
        // IllegalArgumentException.
        int randomNum = rand.nextInt(top);
        return randomNum;
    }
}
