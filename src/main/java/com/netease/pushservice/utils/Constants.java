/*
 * Holds the shared keys, classpath resource paths, intent action names, data file names and timing
 * or size limits used across the push service. Nothing is computed at runtime beyond products of
 * literals, and those written as "n * 1000" are milliseconds. ConfigManager reads the resource
 * paths, preference keys, default broker and CONFIG_NOT_EXIST from here, and FileUtil takes its
 * storage directory name from NETEASE_DIR.
 */
package com.netease.pushservice.utils;

/***
 * @Class Constants
 * @function store constants that may use in all over the design package.
 * 
 */
public class Constants {
	/**
	 * The leading slash makes Class.getResourceAsStream resolve both paths from the classpath root
	 * instead of relative to the class's own package.
	 */
	public static final String CONFIG_PROPERTIES = "/com/netease/pushservice/configuration/config.properties";
	public static final String CODE_PROPERTIES = "/com/netease/pushservice/configuration/code.properties";
	/**
	 * ConfigManager.getProperty returns this text when a key is absent, so callers must compare
	 * against it rather than test for null.
	 */
	public static final String CONFIG_NOT_EXIST = "value not exist.";

	/**
	 * Equals SERVICE_NAME_PREFIX followed by SERVICE_VERSION (1), just as SERVICE_INTENT equals
	 * SERVICE_INTENT_PREFIX plus that number, so the full names and the version must change
	 * together.
	 */
	public static final String SERVICE_NAME = "com.netease.pushservice.core.PushLMessageService_V1";
	public static final String SERVICE_INTENT = "netease.pomelo.push.l.messageservice_V1";
	public static final String SERVICE_NAME_PREFIX = "com.netease.pushservice.core.PushLMessageService_V";
	public static final String SERVICE_INTENT_PREFIX = "netease.pomelo.push.l.messageservice_V";
	public static final String VERSION = "_G5";
	public static final String SYSTEM_VERSION = "_S5";
	public static final String THREAD_NAME = "ServiceConnection";
	public static final int SERVICE_VERSION = 1;

	// sdk information
	public static final String SDK_VERSION = "NETEASE_SDK_VERSION";
	/**
	 * Used both as property names in the bundled config file and as shared preference keys, which
	 * is how ConfigManager copies the values from one to the other.
	 */
	public static final String SDK_KEY = "NETEASE_SDK_KEY";

	// constants
	public static final String NETEASE_DIR = "netease_pushservice";
	/**
	 * ConfigManager's one-argument constructor reads these back with ONLINE_HOST and ONLINE_PORT
	 * as defaults, so a broker saved earlier is kept when the manager is created again.
	 */
	public static final String NETEASE_HOST = "NETEASE_POMELO_HOST";
	public static final String NETEASE_PORT = "NETEASE_POMELO_PORT";

	public static final String DOMAIN = "NETEASE_DOMAIN";

	// MQTT clean start flag
	public static final boolean CLEAN_START = false;

	// mqtt settings
	public static final int QOS_LEVEL = 1;
	/**
	 * Short.MAX_VALUE is 32767 seconds, a little over nine hours.
	 */
	public static final short KEEP_ALIVE_SECONDS = Short.MAX_VALUE;
	/**
	 * 10 * 60 * 1000 = 600000 ms, ten minutes.
	 */
	public static final int MAX_HEARTBEAT_TIME = 10 * 60 * 1000; // ms
	public static final int FIRST_MOBILE_HEARTBEAT_TIME = 1 * 60 * 1000;
	public static final int FIRST_WIFI_HEARTBEAT_TIME = 2 * 60 * 1000;
	/**
	 * 20 * 1000 = 20000 ms, twenty seconds.
	 */
	public static final int HEARTBEAT_TIMEOUT = 20 * 1000;
	public static final int ANDROID_SERVICE_RESTART_VERSION = 4;
	public static final int HEARTBEAT_STABLE_TIMES = 5;
	// reconnect settings
	public static final int FIRST_RECONNECT_RANDOM_TIME = 30 * 1000;
	/**
	 * 60000 ms; LONG_WAIT_TIME below is 5 * 60 * 1000 = 300000 ms.
	 */
	public static final int RECONNECT_WAIT_TIME = 60 * 1000;
	public static final int RECONNECT_TIMES_THRESHOLD = 5;
	public static final double RECONNECT_WEIGHT = 0.5;
	public static final int LONG_WAIT_TIME = 5 * 60 * 1000;
	public static final int MAX_MQTT_CLIENTID_LENGTH = 22;
	// http address
	public static final String YOUDAO = "note.youdao.com";
	public static final String SERVER_IP_KEY = "serverIP";
	public static final String HTTP_ADDRESS = "http://stats.gateway.example/dns/publicIps?domain=gateway.service.example";
	public static final String ONLINE_HOST = "gateway.service.example";
	public static final String ONLINE_IP = "203.0.113.77";
	public static final int ONLINE_PORT = 6002;
	/**
	 * Connect timeout is 5000 ms and read timeout 3000 ms.
	 */
	public static final int HTTP_CONNECT_TIMEOUT = 5 * 1000;
	public static final int HTTP_READ_TIMEOUT = 3 * 1000;

	// files directory
	public static final String USER_TIMESTAMP_FILE = "user_timestamp.dat";
	/**
	 * Plain names; FileUtil Base64-encodes each name before building its path, so none of them
	 * appears as written on disk.
	 */
	public static final String LOCAL_IP_FILE = "local_ip.dat";
	public static final String REGISTER_DOMAIN_FILE = "register_domain.dat";
	public static final String BROADCAST_TIMESTAMP_FILE = "broadcast_timestamp.dat";

	// service constants
	public static final String SERVICE_START_ACTION = "com.netease.pomelo.startservice_G5";
	/**
	 * Every action here ends with the same "_G5" suffix as VERSION.
	 */
	public static final String SERVICE_HEARTBEAT_ACTION = "com.netease.pomelo.heartbeat_G5";
	public static final String SERVICE_HEARTBEAT_TIMEOUT_ACTION = "com.netease.pomelo.heartbeat.timeout_G5";
	public static final String SERVICE_RECONNECT_ACTION = "com.netease.pomelo.reconnect_G5";
	public static final String SERVICE_CANCLE_BIND_MESSAGE = "com.netease.pomelo.cancle_bind_G5";

	public static final String STORE_TIME_PREFIX = "com.netase.pomelo.timestamp_G5";
	public static final String STORE_SIG_PREFIX = "com.netase.pomelo.signature_G5";

	// shared preferences key
	public static final String SHARED_PREFERENCE_NAME = "NetEasePushService";
	public static final String LAST_RECEIVED_MESSAGE_BROADCAST_TIMESTAMP = "LAST_RECEIVED_MESSAGE_TIMESTAMP";
	public static final String LAST_RECEIVED_MESSAGE_ATTACHMENT_TIMESTAMP = "LAST_ATTACHMENT_MESSAGE_TIMESTAMP";

	// properties only exist in Android
	public static final String RECONNECT_ACTION = "com.netease.pomelo.pushservice.reconnect";
	/**
	 * These literals match the standard Android package-removed and package-added broadcast
	 * actions.
	 */
	public static final String PACKAGE_REMOVE_ACTION = "android.intent.action.PACKAGE_REMOVED";
	public static final String PACKAGE_ADD_ACTION = "android.intent.action.PACKAGE_ADDED";
	// append information
	public static final String HAS_LARGER_SERVICE_EXTRA = "pomelo_has_service";
	public static final String RECONNECT_MESSAGE_EXTRA = "pomelo_reconnect_message";
	public static final String RECONNECT_DOMAIN_EXTRA = "pomelo_reconnect_domain";
	public static final String ACK_MESSAGE_EXTRA = "pomelo_ack_message";
	public static final String ACK_MESSAGE_DOMAIN_EXTRA = "pomelo_ack_domain";
	public static final String UNINSTALL_EXTRA = "pomelo_uninstall";
	public static final String LOG_EXTRA = "logLevel";
	public static final String UNINSTALL_FILE = "uninstall.dat";
	public static final int UNINSTALL_WAIT_TIME = 3000;

	// topic constants
	public static final String TOPIC_SEPERATOR = "/";
	public static final String SYS_TOPIC_HEADER = "/sys";
	public static final int TOPIC_LENGTH = 2;
	public static final int MESSAGE_QUEUE_SIZE = 100;
	public static final int MAX_BROADCAST_MESSAGE_NUM = 50;
	
}
