/*
 * Runs a long-lived Android service that keeps one MQTT connection to a push broker and relays
 * traffic between that broker and client apps on the device. Apps reach it through the binder stub
 * or through start intents with control extras, which prepareStart dispatches. The stub methods
 * build JSON payloads, and send publishes them under per-domain topics. Incoming publishes arrive
 * in publishArrived, which updates each domain's status in serviceMap and its resume data in
 * reconnectMap, drops duplicates through a bounded queue, and rebroadcasts results as intents.
 * One-shot alarms drive heartbeats, heartbeat timeouts and reconnect retries by restarting the
 * service with a marker extra, so each alarm re-enters through prepareStart.
 */
package com.netease.pushservice.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttNotConnectedException;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;
import com.netease.pushservice.utils.FileUtil;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the MQTT simple callback so that the client built in init reports lost connections
 * and arriving publishes back to this instance.
 */
public class PushLMessageService_V1 extends Service implements
		MqttSimpleCallback {

	private static final String LOGTAG = LogUtil
			.makeLogTag(PushLMessageService_V1.class);

	/**
	 * Read in onCreate from shared preferences. The host may be replaced by an IP chosen by
	 * HttpGetResult before init builds the client URI from it.
	 */
	private String host;
	private int port;
	/**
	 * Built once by generateClientId and reused by every tryToConnect, so reconnects present the
	 * same id to the broker.
	 */
	private String clientId;
	/**
	 * Set to null by disconnectFromBroker and by a failed init. send, tryToConnect and
	 * sendHeartBeat treat a null client as a reason to tear the service down.
	 */
	private IMqttClient client;
	private NetworkConnectionIntentReceiver netReceiver;
	private ServiceStartReceiver startReceiver;
	/**
	 * Held only around broker calls. acquireWakeLock creates it lazily, and releaseWakeLock drops
	 * the reference after releasing it.
	 */
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Set by prepareStart and cleared by disconnectFromBroker. onCreate checks it so that the
	 * early start path on old platforms runs only once per creation.
	 */
	private boolean isPrepared;
	private int android_version;

	private SharedPreferences sharedPrefs;

	private String sdkVersion;
	private String sdkKey;
	private String uuid;

	/**
	 * Per-domain status values kept in serviceMap. The ordering matters because register sends
	 * only for values from CONNECTED through REGISTER_FAILED, that is 1 or 2.
	 */
	private static final int DISCONNECTED = 0;
	private static final int CONNECTED = 1;
	private static final int REGISTER_FAILED = 2;
	private static final int REGISTERED = 3;

	/**
	 * isStarted stops plain start intents from connecting twice. isReconnected keeps the timeout,
	 * connection-lost and network paths from scheduling overlapping reconnects. isStopped marks a
	 * shutdown by ServiceStartReceiver, so the next plain start rebuilds through onCreate.
	 */
	private boolean isStarted;
	private boolean isReconnected;
	private boolean isStopped;
	/**
	 * Domains read from the uninstall file on connect and consumed by sendUninstallMessage, which
	 * nulls it after sending.
	 */
	private Set<String> uninstallSet;

	/**
	 * Recently delivered messages, used to drop duplicates. addReceivedMessageToStore polls the
	 * oldest entry once the size exceeds 100, so the queue never holds more than 101.
	 */
	private ConcurrentLinkedQueue<Message> messageQueue = new ConcurrentLinkedQueue<Message>();
	/**
	 * Static, so each domain's status is shared by all instances in the process. Keys are domain
	 * names and values are the status constants above.
	 */
	private static Hashtable<String, Integer> serviceMap = new Hashtable<String, Integer>();

	/**
	 * Per-domain resume data: last broadcast and attachment timestamps, plus a timestamp and a
	 * signature for each user. It stays null until the first setReconnectData or reconnect
	 * message, and tryToConnect uses that null to decide whether to ask apps for their data.
	 */
	private Map<String, ReconnectData> reconnectMap = null;
	private long lastReceivedBroadcastTime;
	private long lastReceivedAttachmentTime;
	private long lastReceivedSpecifyTime;
	/**
	 * canReceiveMessage and availableDomains together gate specify messages in publishArrived.
	 * tryToConnect resets both; getDomains, bindAccount or a third refusal open the gate again.
	 */
	private boolean canReceiveMessage;
	private List<String> availableDomains = null;
	/**
	 * Broker IPs loaded from local_ip.dat or fetched by the HTTP lookup. checkDomain compares DNS
	 * results against them.
	 */
	private String[] storeIPs;
	private int refuseTimes;
	/**
	 * Counts reconnect alarms since the last successful connect and sets the back-off length in
	 * tryToReconnect.
	 */
	private int retry;
	private int waitTime;
	/**
	 * heartbeat_times counts heartbeats sent since the interval last grew. heart_beat_interval is
	 * static: it is set by network type, doubled by sendHeartBeat, and reset to 60000 ms on
	 * connection loss.
	 */
	private int heartbeat_times;
	private static long heart_beat_interval = 60000;
	/**
	 * Users of one hard-coded domain that had non-empty signatures in the last reconnect data. The
	 * reconnect2_ack handler reports which of them failed and then clears the list.
	 */
	private List<String> reconnectUsers = new ArrayList<String>();

	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.d(LOGTAG, "onBind()...");
		// Every bind receives the same stub instance.
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.d(LOGTAG, "onUnBind()...");
		// Returning false means the system will not call onRebind for later binds.
		return false;
	}

	@Override
	public void onCreate() {

		// Settings come from a private preferences file, with fallbacks when keys are absent. The
		// host fallback is the value that triggers the IP lookup below.
		sharedPrefs = getSharedPreferences("NetEasePushService",
				Context.MODE_PRIVATE);

		host = sharedPrefs.getString("NETEASE_POMELO_HOST",
				"broker.example");
		port = sharedPrefs.getInt("NETEASE_POMELO_PORT", 6002);
		sdkVersion = sharedPrefs.getString("NETEASE_SDK_VERSION", "0.1.0");
		sdkKey = sharedPrefs.getString("NETEASE_SDK_KEY", "error");

		// Loads storeIPs first, because HttpGetResult checks the host against them.
		saveLocalIP();

		generateClientId();
		uuid = Utils.generateUUID(PushLMessageService_V1.this);
		// While the host is still the default name, an IP is resolved on a worker thread, and
		// onCreate blocks in future.get until that finishes. If the task throws, the future is
		// done, the loop ends and host keeps the default name.
		if (host.equals("broker.example")) {
			Callable<String> httpResult = new HttpGetResult();
			FutureTask<String> future = new FutureTask<String>(httpResult);
			new Thread(future).start();
			while (!future.isDone()) {
				try {
					host = future.get();
				} catch (InterruptedException e) {
					LogUtil.e(LOGTAG,
							"Http get request thread failed --> iterrupted exception",
							e);
				} catch (ExecutionException e) {
					LogUtil.e(LOGTAG,
							"Http get request thread failed --> excution exception",
							e);
				}
			}
		}
		// Only builds the client; connecting happens later through connect or tryToConnect.
		init(host, port);

		try {
			android_version = Integer.parseInt(Build.VERSION.RELEASE.substring(
					0, 1));
		} catch (Exception e) {

		} finally {
			android_version = 5;
		}
		// Below major version 4, startup runs here with a null intent, which prepareStart replaces
		// with getIntent(). onStart and onStartCommand then pass on only intents that carry
		// control extras.
		if (android_version < 4) {
			if (!isPrepared) {
				prepareStart(null, 1);
			}
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LogUtil.d(LOGTAG, "onStart()...");

		// From major version 4 every start intent is handled. Earlier versions handle only intents
		// with one of the listed control extras, because a plain start was already handled in
		// onCreate.
		if (android_version >= 4
				|| ((intent != null)
						&& (intent.hasExtra("pomelo_uninstall")
								|| intent.hasExtra("pomelo_ack_message")
								|| intent.hasExtra("pomelo_reconnect_message")
								|| intent.hasExtra("com.netease.pomelo.cancle_bind_G5")
								|| intent.hasExtra("com.netease.pomelo.heartbeat_G5")
								|| intent.hasExtra("com.netease.pomelo.heartbeat.timeout_G5")
								|| intent.hasExtra("com.netease.pomelo.reconnect_G5")))) {
			prepareStart(intent, startId);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d(LOGTAG, "onStartCommand()...");
		if (android_version >= 4
				|| ((intent != null)
						&& (intent.hasExtra("pomelo_uninstall")
								|| intent.hasExtra("pomelo_ack_message")
								|| intent.hasExtra("pomelo_reconnect_message")
								|| intent.hasExtra("com.netease.pomelo.cancle_bind_G5")
								|| intent.hasExtra("com.netease.pomelo.heartbeat_G5")
								|| intent.hasExtra("com.netease.pomelo.heartbeat.timeout_G5")
								|| intent.hasExtra("com.netease.pomelo.reconnect_G5")))) {
			prepareStart(intent, startId);
		}
		// START_STICKY asks the system to restart the service after it is killed, possibly with a
		// null intent, which prepareStart replaces.
		return Service.START_STICKY;
	}

	/**
	 * Receives the start broadcast sent by start(), including this service's own. If
	 * Utils.hasLargerVersionService reports true, the service tears down and sets isStopped, so a
	 * later plain start runs onCreate and connect again.
	 */
	private class ServiceStartReceiver extends BroadcastReceiver {
		private final String LOGTAG = LogUtil
				.makeLogTag(ServiceStartReceiver.class);

		public void onReceive(Context context, Intent intent) {
			LogUtil.d(LOGTAG, "ServiceStartReceiver onReceive()...");
			boolean hasService = Utils.hasLargerVersionService(context);
			if (hasService) {
				LogUtil.d(LOGTAG,
						"there is larger version service in device then stop self");
				stopSelf();
				onDestroy();
				isStopped = true;
			}
		}
	}

	/**
	 * Handles one start intent. Uninstall is handled first; then the extras set by alarms and apps
	 * are checked in a fixed order, and at most one action from that chain runs. Only an intent
	 * with none of the chain's extras leads to connecting.
	 */
	private void prepareStart(Intent intent, int startId) {
		LogUtil.d(LOGTAG, "prepareStart()...");
		isPrepared = true;
		if (intent == null) {
			intent = getIntent();
		}
		// Registered once. disconnectFromBroker unregisters it and sets it to null, so the next
		// prepareStart registers it again.
		if (startReceiver == null) {
			LogUtil.i(LOGTAG, "register start service listener.");
			startReceiver = new ServiceStartReceiver();
			registerReceiver(startReceiver, new IntentFilter(
					"com.netease.pomelo.startservice_G5"));
		}
		if (intent.hasExtra("logLevel")) {
			LogUtil.setLevel(intent.getIntExtra("logLevel", 3));
		}

		// for larger version
		if (intent.hasExtra("pomelo_has_service")
				&& !isStarted) {
			LogUtil.d(LOGTAG,
					"device has another larger version service, no need this service");
			// so just stop self
			onDestroy();
			stopSelf();
		} else {

			// uninstall feedback
			if (intent.hasExtra("pomelo_uninstall")) {
				LogUtil.d(LOGTAG, "receive uninstall message");
				String uninstallDomain = intent
						.getStringExtra("pomelo_uninstall");
				setReconnectData(uninstallDomain, MessageType.uninstall, null,
						null);
				FileUtil.writeValue("uninstall.dat",
						uninstallDomain);
			}

			// An app hands back a specify batch. ackMessage drops duplicates and acknowledges the
			// rest to the broker.
			if (intent.hasExtra("pomelo_ack_domain")
					&& intent.hasExtra("pomelo_ack_message")) {
				LogUtil.d(LOGTAG, "receive ack message extra");
				String ackDomain = intent.getStringExtra("pomelo_ack_domain");
				String ackMessage = intent.getStringExtra("pomelo_ack_message");
				ackMessage(ackDomain, ackMessage);
			} else if (intent.hasExtra("pomelo_reconnect_message")
					&& intent.hasExtra("pomelo_reconnect_domain")) {
				LogUtil.d(LOGTAG, "receive reconnect message");
				String domain = intent
						.getStringExtra("pomelo_reconnect_domain");
				String message = intent
						.getStringExtra("pomelo_reconnect_message");
				transformDataToReconnectMap(domain, message);
				send(MessageType.reconnect2, null,
						intent.getStringExtra("pomelo_reconnect_message"));
			} else if (intent.hasExtra("com.netease.pomelo.cancle_bind_G5")) {
				LogUtil.d(LOGTAG, "receive cancel bind message");
				String cancelBindDomainUser = intent
						.getStringExtra("com.netease.pomelo.cancle_bind_G5");
				if (cancelBindDomainUser.contains(":")) {
					setReconnectData(cancelBindDomainUser.split(":")[0],
							MessageType.bind, cancelBindDomainUser.split(":")[1],
							"");
				}
			} else if (intent.hasExtra("com.netease.pomelo.heartbeat_G5")) {
				LogUtil.d(LOGTAG, "Heartbeat receiver is running...");
				// Heartbeat alarm. The ping goes out on a new thread so the broker call runs off
				// the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						sendHeartBeat();
					}
				}).start();
			} else if (intent.hasExtra("com.netease.pomelo.heartbeat.timeout_G5")) {
				// Heartbeat timeout alarm: no pong cancelled it within 20000 ms. The connection is
				// torn down on a thread, and a reconnect alarm is scheduled unless one is already
				// pending.
				LogUtil.d(LOGTAG, "Heartbeat timeout task is running...");
				new Thread(new Runnable() {
					@Override
					public void run() {
						doConnectionLostWork();
					}
				}).start();
				if (!isReconnected) {
					LogUtil.d(LOGTAG, "heart beat is timeout and try to reconnect");
					isReconnected = true;
					tryToReconnect();
				}
			} else if (intent.hasExtra("com.netease.pomelo.reconnect_G5")) {
				LogUtil.d(LOGTAG, "Reconnect time receiver is running...");
				// Reconnect alarm. retry is raised first so that tryToReconnect picks a longer
				// wait if this attempt fails; tryToConnect resets it to 0 on success.
				retry++;
				if (!isConnected()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							LogUtil.i(LOGTAG, "try to connect.");
							tryToConnect();
						}
					}).start();
				}
			} else {
				// After a shutdown by ServiceStartReceiver the client is null, so onCreate
				// rebuilds it before connecting.
				if (isStopped) {
					onCreate();
					connect(intent, startId);
				} else {
					if (!isStarted) {
						// Connects only when Utils.getServiceVersion returns at most 1, and only
						// once until disconnectFromBroker clears isStarted.
						if (Utils.getServiceVersion(PushLMessageService_V1.this) <= 1) {
							connect(intent, startId);
							isStarted = true;
						}
					}
				}
			}
		}
	}

	public static Intent getIntent() {
		LogUtil.d(LOGTAG, "getIntent()...");
		// Alarms use the same action. An intent built here for a null start has no extras, so it
		// takes the connect path in prepareStart.
		return new Intent("netease.pomelo.push.l.messageservice_V1");
	}

	/**
	 * Binder stub that onBind hands to clients. Each sending method first looks up the domain with
	 * getStatus and only logs when the status is DISCONNECTED.
	 */
	private IMessageService.Stub mBinder = new IMessageService.Stub() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void register(String msgId, String domain, String appKey,
				String productVersion, Map params)
				throws RemoteException {
			LogUtil.d(LOGTAG, "register()...");
			Integer status = getStatus(domain);
			// Sends for CONNECTED (1) or REGISTER_FAILED (2), so a failed registration can be
			// retried; a domain that is REGISTERED (3) is not sent again.
			if (status >= CONNECTED && status <= REGISTER_FAILED) {
				String sendMsg = Utils.transformJSONData(MessageType.register,
						params, null, PushLMessageService_V1.this.uuid,
						Build.MODEL, Build.VERSION.RELEASE,
						PushLMessageService_V1.this.sdkVersion,
						productVersion, appKey, msgId);
				send(MessageType.register, domain, sendMsg);
				LogUtil.i(LOGTAG, "send register message, domain is " + domain);
			} else if (status == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");
			} else {
				LogUtil.i(LOGTAG, domain + " has registered before.");
			}
		}

		@Override
		public boolean isRegistered(String domain) throws RemoteException {
			LogUtil.d(LOGTAG, "isRegistered()...");
			boolean result;
			// Comparing through Integer.valueOf makes a domain missing from serviceMap, which
			// yields null, count as not registered.
			if (Integer.valueOf(REGISTERED).equals(serviceMap.get(domain))) {
				LogUtil.i(LOGTAG, domain + " is registered before.");
				result = true;
			} else {
				LogUtil.i(LOGTAG, domain + " is not registered before.");
				result = false;
			}
			return result;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void bindAccount(String msgId, String account, String domain,
				String productKey, String productVersion, String signature,
				String nonce, String expireTime, boolean isLogined,
				Map params) throws RemoteException {
			LogUtil.d(LOGTAG, "bindAccount()...");
			Integer status = getStatus(domain);
			if (status == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");
			} else {
				// Taken from the account's entry in the domain's users map, with 0 when the domain
				// or the account is unknown; it goes into the payload as the account's last time.
				String lastBroadcastTime = "0";
				if (reconnectMap != null && reconnectMap.containsKey(domain)) {
					Map<String, String> usersMap = reconnectMap.get(domain)
							.getUsers();
					if (usersMap != null && usersMap.containsKey(account)) {
						lastBroadcastTime = usersMap.get(account);
					}
				}
				// Binding also admits the domain for specify messages in publishArrived. The list
				// may hold the same domain more than once.
				if (availableDomains == null) {
					availableDomains = new ArrayList<String>();
				}
				availableDomains.add(domain);
				// Recorded before sending, so the account and signature are part of the next
				// reconnect2 even if this bind gets no reply.
				setReconnectData(domain, MessageType.bind, account, signature);

				// A registered domain gets a reg_bind without the device fields that register
				// already carried; an unregistered one gets a full bind with them.
				if (isRegistered(domain)) {
					LogUtil.i(LOGTAG, domain
							+ " is registered and is binding account: "
							+ account);
					String sendMsg = Utils.transformJSONData(
							MessageType.reg_bind, params, null,
							isLogined ? "yes" : "no", account,
							PushLMessageService_V1.this.uuid,
							lastBroadcastTime, msgId, signature, productKey,
							nonce, expireTime);
					send(MessageType.reg_bind, domain, sendMsg);
					LogUtil.i(LOGTAG, "send a reg_bind message and domain is "
							+ domain + " account is " + account);
				} else {
					LogUtil.i(LOGTAG, domain
							+ " is unregister and is binding account: "
							+ account);
					String sendMsg = Utils.transformJSONData(MessageType.bind,
							params, null, PushLMessageService_V1.this.uuid,
							Build.MODEL, Build.VERSION.RELEASE,
							PushLMessageService_V1.this.sdkVersion,
							productVersion, productKey, msgId, account,
							lastBroadcastTime, signature, nonce, expireTime);
					send(MessageType.bind, domain, sendMsg);
					LogUtil.i(LOGTAG, "send a bind message and domain is "
							+ domain + " account is " + account);
				}
			}
		}

		@Override
		public void cancelBind(String msgId, String domain, String account)
				throws RemoteException {
			LogUtil.d(LOGTAG, "cancelBind()...");
			Integer status = getStatus(domain);
			if (status == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");
			} else {
				// The account is removed from reconnect data only when a successful cancel_bindack
				// arrives, not here.
				String sendMsg = Utils.transformJSONData(
						MessageType.cancel_bind, null, null, account, msgId,
						PushLMessageService_V1.this.uuid);
				send(MessageType.cancel_bind, domain, sendMsg.toString());
				LogUtil.i(LOGTAG, "send a cancel_bind message and domain is "
						+ domain + " account is " + account);
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void sendMessage(String msgId, String domain, Map params)
				throws RemoteException {
			LogUtil.d(LOGTAG, "sendMessage()...");
			Integer status = getStatus(domain);
			if (status == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");
			} else {
				String sendMsg = Utils.transformJSONData(MessageType.ordinary,
						params, null, msgId, domain,
						PushLMessageService_V1.this.uuid);
				send(MessageType.ordinary, domain, sendMsg.toString());
				LogUtil.i(LOGTAG, "send an ordinary message and domain is "
						+ domain);
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void reportInfo(String msgId, String domain, Map params)
				throws RemoteException {
			LogUtil.d(LOGTAG, "reportInfo()...");
			Integer status = getStatus(domain);
			if (status == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");
			} else {
				String sendMsg = Utils.transformJSONData(
						MessageType.reportInfo, params, null, msgId, domain,
						PushLMessageService_V1.this.uuid);
				send(MessageType.reportInfo, domain, sendMsg.toString());
				LogUtil.i(LOGTAG,
						"send an report information message and domain is "
								+ domain);
			}
		}

		@Override
		public boolean isConnected() throws RemoteException {
			LogUtil.d(LOGTAG, "isConnected()...");
			// Also guards against the null client that disconnectFromBroker leaves behind.
			return client != null && client.isConnected();
		}
	};

	/**
	 * Returns a domain's stored status, upgrading DISCONNECTED to CONNECTED when the client is
	 * connected. A domain seen for the first time is stored as CONNECTED or DISCONNECTED. A stored
	 * CONNECTED or higher is not checked against the live connection; it is reset only when
	 * doConnectionLostWork clears the map or sendUninstallMessage removes the domain.
	 */
	private Integer getStatus(String appSign) {
		LogUtil.d(LOGTAG, "getStatus()...");
		Integer status = DISCONNECTED;
		if (serviceMap.containsKey(appSign)) {
			status = serviceMap.get(appSign);
			if (status == DISCONNECTED) {
				if (isConnected()) {
					status = CONNECTED;
					serviceMap.put(appSign, status);
				}
			}
		} else {
			if (isConnected()) {
				status = CONNECTED;
			}
			serviceMap.put(appSign, status);
		}
		return status;
	}

	@Override
	public void connectionLost() throws Exception {
		LogUtil.d(LOGTAG, "connectionLost()...");
		// Called by the MQTT client. With no network, the service reports code 500 and waits for
		// NetworkConnectionIntentReceiver to reconnect. With a network but a disconnected client,
		// it tears down, reports 510 and schedules a reconnect unless one is pending; if the
		// client still reports connected, nothing happens.
		if (!isNetworkOpened()) {
			LogUtil.i(LOGTAG, "network is not available now, service will wait.");
			broadcastSystemInfo(
					MessageType.service_disconnect,
					500);
		} else if (!isConnected()) {
			doConnectionLostWork();
			broadcastSystemInfo(MessageType.service_disconnect,
					510);
			if (!isReconnected) {
				LogUtil.d(LOGTAG, "connection is lost and try to reconnect");
				isReconnected = true;
				tryToReconnect();
			}
		}
	}

	@Override
	public void publishArrived(String topic, byte[] payloadbytes, int qos,
			boolean retained) {
		LogUtil.d(LOGTAG, "publishArrived()...");
		// Decoded with the platform default charset.
		String s = new String(payloadbytes);
		LogUtil.d(LOGTAG, "topic : " + topic + " message: " + s);

		// Topics without a slash are service-level replies; topics shaped domain/type carry
		// per-domain traffic. MessageType.valueOf throws IllegalArgumentException for a name that
		// is not a MessageType constant.
		if (!topic.contains("/")) {
			MessageType msgType = MessageType.valueOf(topic);
			switch (msgType) {
			case reconnect2_ack:
				// The domains list admits domains for specify messages, and code 400 signals that
				// the payload lists users the broker rejected.
				getDomains(s);
				if (isSuccess(s, 400)) {
					Map<String, List<String>> failedMap = getFailedUsers(s);
					Iterator<String> it = failedMap.keySet().iterator();
					String failedUsers = "";
					while (it.hasNext()) {
						String domain = it.next();
						if (failedMap.containsKey(domain)) {
							// For one hard-coded domain, failed users that are also in
							// reconnectUsers are joined with ';' and sent to that domain in one
							// extra broadcast. For example, failures u1 and u2, both in
							// reconnectUsers, give u1;u2.
							if (domain.equals("note.youdao.com")) {
								List<String> list = failedMap.get(domain);
								for (int i = 0; i < list.size(); i++) {
									if (reconnectUsers.contains(list.get(i))) {
										failedUsers += list.get(i);
										if (i != list.size() - 1) {
											failedUsers += ";";
										}
									}
								}
								reconnectUsers.clear();
							}
							// Each failed user is dropped from reconnect data, as after a
							// cancel_bindack, and apps get a cancel_bindack broadcast carrying
							// domain:user.
							for (String user : failedMap.get(domain)) {
								setReconnectData(domain,
										MessageType.cancel_bindack, user, null);
								broadcastServiceMessage(domain,
										MessageType.cancel_bindack.toString(),
										domain + ":" + user,
										"_S5");
							}
						}
					}
					if (!failedUsers.equals("")) {
						broadcastServiceMessage("note.youdao.com",
								"failedUsers", failedUsers,
								"_G5");
					}
				}
				break;
			case pong:
				LogUtil.d(LOGTAG, "it is a heartbeat ack message");
				// Cancels the timeout alarm that sendHeartBeat armed with request code 1, so the
				// timeout path does not fire.
				cancelAlarm("com.netease.pomelo.heartbeat.timeout_G5", 1);
				break;
			case uninstallack:
				LogUtil.d(LOGTAG, "it is a uninstallack message.");
				// The uninstall was delivered, so the file is removed and the next connect does
				// not resend it.
				FileUtil.deleteFile("uninstall.dat");
				break;
			default:
				break;
			}
		} else {
			String[] topic_info = topic.split("/");
			// Requires exactly two parts. a/b/c is rejected, and so is a/, because split drops the
			// trailing empty part.
			if (topic_info.length != 2) {
				LogUtil.i(LOGTAG, "message arrived is missing information.");
				return;
			}
			String domain = topic_info[0];
			String type = topic_info[1];
			LogUtil.d(LOGTAG, "domain: " + domain + " type: " + type);

			JSONArray dataArray;
			MessageType msgType = MessageType.valueOf(type);
			LogUtil.d(LOGTAG, "it is a " + msgType + " message.");
			switch (msgType) {
			case registerack:
			case cancel_bindack:
				// A registerack with code 200 marks the domain REGISTERED, otherwise
				// REGISTER_FAILED, which lets register try again. A successful cancel_bindack
				// removes the user from reconnect data and tells apps.
				if (isSuccess(s, 200)) {
					if (msgType == MessageType.registerack) {
						serviceMap.put(domain, REGISTERED);
					} else if (msgType == MessageType.cancel_bindack) {
						String user = extractUser(s);
						setReconnectData(domain, MessageType.cancel_bindack,
								user, null);
						broadcastServiceMessage(domain,
								MessageType.cancel_bindack.toString(), domain
										+ ":" + user,
								"_S5");
					}
				} else {
					if (msgType == MessageType.registerack) {
						serviceMap.put(domain, REGISTER_FAILED);
					}
				}
				// falls through: these acks are broadcast as well
			case bindack:
			case reportInfoack:
				broadcastReceivedMessage(msgType, domain, topic, s);
				break;
			case broadcast:
			case specify:
			case attachment:
				// Broadcast and attachment messages enter the dedupe queue. Specify messages are
				// only checked against it here; they are queued later, when an app hands them back
				// through ackMessage.
				if (msgType != MessageType.specify) {
					dataArray = addReceivedMessageToStore(topic, s, false);
				} else {
					// Specify messages are refused until getDomains or bindAccount admits the
					// domain. On the third refusal canReceiveMessage opens the gate for every
					// domain until tryToConnect closes it again.
					if (!canReceiveMessage && (availableDomains == null || !availableDomains.contains(domain))) {
						LogUtil.d(LOGTAG,
								"domain is not verified, cannot receive message.");
						refuseTimes++;
						if (refuseTimes == 3) {
							canReceiveMessage = true;
						}
						return;
					}
					dataArray = addReceivedMessageToStore(topic, s, true);
				}
				// An empty array means every message was a duplicate or the payload did not parse,
				// so nothing is broadcast.
				if (dataArray.length() == 0) {
					return;
				}
				broadcastReceivedMessage(msgType, domain, topic,
						dataArray.toString());
				return;
			default:
				LogUtil.i(LOGTAG, "the message is error format.");
				break;
			}
		}

	}

	/**
	 * A payload that is not JSON or lacks an int code yields 0, which matches neither 200 nor 400.
	 */
	private boolean isSuccess(String s, int standardCode) {
		LogUtil.d(LOGTAG, "isSuccess()...");
		int code = 0;
		try {
			code = new JSONObject(s).getInt("code");
		} catch (JSONException e) {
			LogUtil.d(LOGTAG, "get message code failed --> JSON exception", e);
		}
		return code == standardCode;
	}

	/**
	 * Appends the broker's domains field to availableDomains, split on ';' or ','; for example
	 * a;b,c adds a, b and c. The list is not cleared here; tryToConnect nulls it on each connect.
	 */
	private void getDomains(String s) {
		LogUtil.d(LOGTAG, "getDomains()...");
		if (availableDomains == null) {
			availableDomains = new ArrayList<String>();
		}
		try {
			String domainsString = new JSONObject(s).getString("domains");
			if (domainsString != null && !domainsString.equals("")) {
				if (!domainsString.contains(";") && !domainsString.contains(",")) {
					availableDomains.add(domainsString);
				} else {
					String[] array = domainsString.split("[;,]");
					for (String domain : array) {
						availableDomains.add(domain);
					}
				}
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "get message domains failed --> JSON exception",
					e);
		}
	}

	/**
	 * Parses users, a list of domain:user entries joined by ';', into a map from domain to users.
	 * For example, d1:u1;d1:u2;d2:u3 gives d1 → [u1, u2] and d2 → [u3]. If the JSON does not
	 * parse, the map returned holds whatever was collected before the failure.
	 */
	private Map<String, List<String>> getFailedUsers(String message) {
		LogUtil.d(LOGTAG, "getFailedUsers()...");
		Map<String, List<String>> failedMap = new HashMap<String, List<String>>();
		try {
			String failedUsersString = new JSONObject(message)
					.getString("users");
			if (failedUsersString != null && !failedUsersString.equals("")) {
				String[] array = failedUsersString.split(";");
				for (String domainUser : array) {
					String domain = domainUser.split(":")[0];
					String user = domainUser.split(":")[1];
					List<String> userList;
					if (!failedMap.containsKey(domain)) {
						userList = new ArrayList<String>();
					} else {
						userList = failedMap.get(domain);
					}
					userList.add(user);
					failedMap.put(domain, userList);
				}
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "get message domains failed --> JSON exception",
					e);
		}
		return failedMap;
	}

	private String extractUser(String s) {
		LogUtil.d(LOGTAG, "extractUser()...");
		String user = null;
		try {
			// A payload without a user field gives null.
			user = new JSONObject(s).getString("user");
		} catch (JSONException e) {
			LogUtil.d(LOGTAG, "get message user failed --> JSON exception", e);
		}
		return user;
	}

	/**
	 * Builds the client and registers this service as its callback. On failure client stays null,
	 * which start() treats as a reason to stop the service.
	 */
	private void init(String brokerHostName, int port) {
		String serverURI = "tcp://" + brokerHostName + "@" + port;
		try {
			client = MqttClient.createMqttClient(serverURI, null);
			client.registerSimpleHandler(this);
		} catch (MqttException e) {
			client = null;
			LogUtil.e(LOGTAG, "create client failed --> mqtt exception", e);
		}
	}

	private void connect(final Intent intent, final int startId) {
		LogUtil.d(LOGTAG, "connect()...");
		LogUtil.d(LOGTAG, "client is connect to host: " + host + ", port: "
				+ port);
		// Runs start on a named worker thread so that the network connect happens off the calling
		// thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.i(LOGTAG, "start to connect the server.");
				start(intent, startId);
			}
		}, "ServiceConnection");
		thread.start();
	}

	/**
	 * Synchronized together with send, so a connect attempt and a publish do not run at the same
	 * time on this instance. Without a network only the receiver is registered, and a later
	 * connectivity change leads to tryToConnect.
	 */
	synchronized void start(Intent intent, int startId) {
		LogUtil.d(LOGTAG, "start()...");
		if (client == null) {
			LogUtil.i(LOGTAG, "client is null, stop service.");
			onDestroy();
			stopSelf();
		} else {
			broadcastServiceAction("com.netease.pomelo.startservice_G5");
			if (isNetworkOpened()) {
				tryToConnect();
			}
			if (netReceiver == null) {
				LogUtil.i(LOGTAG, "register network listener.");
				netReceiver = new NetworkConnectionIntentReceiver();
				registerReceiver(netReceiver, new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION));
			}
		}
	}

	private void broadcastServiceAction(String action) {
		LogUtil.d(LOGTAG, "broadcastServiceAction()...");
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Publishes at QoS 1, not retained. A null appSign uses the bare type name as the topic;
	 * otherwise Utils.transformTopic builds it. Each failure kind goes to apps with its own code:
	 * 530, 540, 550 or 560.
	 */
	synchronized void send(MessageType msgType, String appSign, String msg) {
		LogUtil.d(LOGTAG, "send()...");
		String topic;
		if (appSign == null) {
			topic = msgType.toString();
		} else {
			topic = Utils.transformTopic(msgType, appSign);
		}
		LogUtil.d(LOGTAG, "send topic: " + topic + " domain: " + appSign
				+ " message : " + msg);
		try {
			if (client == null) {
				onDestroy();
				return;
			}
			acquireWakeLock();
			client.publish(topic, msg.getBytes(), 1, false);
		} catch (MqttNotConnectedException e) {
			LogUtil.e(LOGTAG, "send message failed --> connection is broken ",
					e);
			broadcastSystemInfo(MessageType.service_send_failed,
					530);
		} catch (MqttPersistenceException e) {
			LogUtil.e(LOGTAG, "send message failed --> persistence exception ",
					e);
			broadcastSystemInfo(MessageType.service_send_failed,
					540);
		} catch (IllegalArgumentException e) {
			LogUtil.e(LOGTAG, "send message failed --> illegalArgument exception ", e);
			broadcastSystemInfo(MessageType.service_send_failed,
					550);
		} catch (MqttException e) {
			LogUtil.e(LOGTAG, "send message failed --> mqtt exception ",
					e);
			broadcastSystemInfo(MessageType.service_send_failed,
					560);
		} finally {
			releaseWakeLock();
		}
	}

	/**
	 * Acks go to apps on the domain/sys action. For broadcast and attachment content, the last
	 * element's timestamp becomes the domain's resume time and is broadcast separately before the
	 * content itself. Specify content passes through without a timestamp update, because
	 * ackMessage records that later.
	 */
	private void broadcastReceivedMessage(MessageType msgType, String domain,
			String topic, String s) {
		LogUtil.d(LOGTAG, "broadcastReceivedMessage()...");
		switch (msgType) {
		case registerack:
		case bindack:
		case cancel_bindack:
		case reportInfoack:
			broadcastServiceMessage(domain + "/sys", topic, s,
					"_G5");
			break;
		case broadcast:
		case specify:
		case attachment:
			JSONArray array = null;
			try {
				array = new JSONArray(s);
				JSONObject object = array.getJSONObject(array.length() - 1);
				if (msgType == MessageType.broadcast) {
					lastReceivedBroadcastTime = object.getLong("timestamp");
					setReconnectData(domain, MessageType.broadcast, null,
							String.valueOf(lastReceivedBroadcastTime));
					broadcastServiceMessage(domain,
							MessageType.broadcast.toString(),
							String.valueOf(lastReceivedBroadcastTime),
							"_S5");
				} else if (msgType == MessageType.attachment) {
					lastReceivedAttachmentTime = object.getLong("timestamp");
					setReconnectData(domain, MessageType.attachment, null,
							String.valueOf(lastReceivedAttachmentTime));
					broadcastServiceMessage(domain,
							MessageType.attachment.toString(),
							String.valueOf(lastReceivedAttachmentTime),
							"_S5");
				}
			} catch (JSONException e) {
				LogUtil.e(LOGTAG, "new JSONObject failed --> JSON exception ",
						e);
			}
			// Also runs after a parse failure; broadcastMessage skips the null array.
			broadcastMessage(domain, topic, array);
			break;
		default:
			LogUtil.e(LOGTAG,
					"broadcast message is error format --> Message is error.");
			break;
		}
	}

	/**
	 * Sends the array to apps in chunks of at most 50 elements, so 120 messages go out as 50, 50
	 * and 20.
	 */
	private void broadcastMessage(String domain, String topic, JSONArray array) {
		if (array != null) {
			if (array.length() <= 50) {
				broadcastServiceMessage(domain, topic, array.toString(),
						"_G5");
			} else {
				// split large batches into broadcasts of at most 50 messages
				int size = array.length();
				int start = 0;
				while (start < size) {
					JSONArray tmpArray = new JSONArray();

					for (int i = 0; i < 50
							&& (start + i) < size; i++) {
						try {
							tmpArray.put(array.get(start + i));
						} catch (JSONException e) {
							LogUtil.e(LOGTAG,
									"get message failed --> JSON exception.", e);
						}
					}
					start += 50;

					broadcastServiceMessage(domain, topic, tmpArray.toString(),
							"_G5");
				}
			}
		}
	}

	protected boolean isConnected() {
		LogUtil.d(LOGTAG, "isConnected()...");
		return (client != null && client.isConnected());
	}

	/**
	 * True only when an active network exists and is both available and connected. Any error
	 * counts as no network.
	 */
	private boolean isNetworkOpened() {
		LogUtil.d(LOGTAG, "isNetworkOpened()...");
		boolean netState = false;
		try {
			ConnectivityManager conn = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if ((conn.getActiveNetworkInfo() != null)
					&& conn.getActiveNetworkInfo().isAvailable()
					&& conn.getActiveNetworkInfo().isConnected()) {
				LogUtil.d(LOGTAG, "network is available.");
				netState = true;
			} else {
				LogUtil.d(LOGTAG, "network is unavailable.");
			}
		} catch (Throwable e) {
		}
		return netState;

	}

	/**
	 * Connects with the verify payload, then arms the heartbeat alarm and resets the back-off
	 * state. If no reconnect data is held, apps are asked by broadcast to send theirs, and their
	 * replies arrive as pomelo_reconnect_message starts; otherwise reconnect2 is sent at once. On
	 * failure it reports 520, tears down and schedules the next attempt, leaving retry unchanged
	 * so the wait keeps growing.
	 */
	private boolean tryToConnect() {
		LogUtil.d(LOGTAG, "tryToConnect()...");
		try {
			String message = Utils.transformJSONData(MessageType.verify,
					null, null, sdkKey, String.valueOf(6002));
			boolean cleanSession = false;
			if (client == null) {
				onDestroy();
				stopSelf();
				return false;
			}
			acquireWakeLock();
			// Cleared before connecting, so specify messages wait for the new domains list unless
			// reconnect data below reopens the gate.
			canReceiveMessage = false;
			availableDomains = null;
			client.connect(clientId, cleanSession, (short) 32767,
					MessageType.verify.toString(), 1,
					message, false);
			setAlarm("com.netease.pomelo.heartbeat_G5", 0,
					heart_beat_interval);
			isReconnected = false;
			retry = 0;

			if (reconnectMap == null) {
				broadcastServiceMessage(
						"com.netease.pomelo.pushservice.reconnect",
						MessageType.reconnect.toString(), "",
						"_S5");
			} else {
				canReceiveMessage = true;
				String reconnectData = getReconnectData();
				send(MessageType.reconnect2, null, reconnectData);
			}

			// Domains uninstalled while offline are sent now; the file stays until uninstallack
			// deletes it.
			if (FileUtil.dataFileExists("uninstall.dat")) {
				uninstallSet = FileUtil.getValues("uninstall.dat");
				sendUninstallMessage();
			}
			broadcastSystemInfo(MessageType.service_connect,
					200);
		} catch (MqttException e) {
			LogUtil.e(LOGTAG,
					"connect to the server failed --> mqtt exception ", e);
			broadcastSystemInfo(MessageType.service_connect_failed,
					520);
			doConnectionLostWork();
			tryToReconnect();
			return false;
		} finally {
			releaseWakeLock();
		}
		return true;
	}

	/**
	 * Picks the reconnect delay from retry and arms the reconnect alarm with request code 2. Retry
	 * 0 uses Utils.randomWaitTime(30000); retry 1 to 5 uses randomWaitTime(60000 * retry), so
	 * retry 3 passes 180000; above 5 the wait is fixed at 300000 ms.
	 */
	private void tryToReconnect() {
		LogUtil.d(LOGTAG, "tryToReconnect()...");
		if (retry == 0) {
			waitTime = Utils
					.randomWaitTime(30000);
			LogUtil.d(LOGTAG, "first time to reconnect and sleep " + waitTime
					+ "ms");
		} else {
			LogUtil.d(LOGTAG, "now it has retried " + retry
					+ " times to connect to the server");
			if (retry <= 5) {
				waitTime = Utils.randomWaitTime(60000
						* retry);
			}
			if (retry > 5) {
				waitTime = 300000;
			}
			LogUtil.d(LOGTAG, "now wait " + waitTime + "ms");
		}
		setAlarm("com.netease.pomelo.reconnect_G5", 2, waitTime);
	}

	/**
	 * The id is the current time in milliseconds followed by the device id, cut to 22 characters,
	 * so a 13-digit time leaves room for 9 characters of the id. It is built only while clientId
	 * is null, so it survives onCreate being called again.
	 */
	private void generateClientId() {
		LogUtil.d(LOGTAG, "generateClientId()...");
		if (clientId == null) {
			String time = "" + new Date().getTime();
			String android_id = Settings.System.getString(
					getContentResolver(), Settings.Secure.ANDROID_ID);
			clientId = time + android_id;
			if (clientId.length() > 22) {
				clientId = clientId.substring(0,
						22);
			}
			LogUtil.i(LOGTAG, "client id is: " + clientId);
		}
	}

	/**
	 * Returns the messages in msgJSON that are not already queued, using Message equality to
	 * compare. Non-specify messages are added to the queue so a repeat is dropped later. A parse
	 * error returns whatever was collected before it.
	 */
	private JSONArray addReceivedMessageToStore(String topic, String msgJSON,
			boolean isSpecifyMessage) {
		LogUtil.d(LOGTAG, "addReceivedMessageToStore()...");
		JSONArray rs = new JSONArray();
		try {
			JSONArray array = new JSONArray(msgJSON);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Message msg = new Message(topic, object);
				boolean rs1 = messageQueue.contains(msg);
				if (rs1) {
					LogUtil.d(LOGTAG, "message is duplicated and will be threw away.");
				}
				if (messageQueue.size() > 100) {
					messageQueue.poll();
				}
				if (!rs1) {
					if (!isSpecifyMessage) {
						LogUtil.d(LOGTAG, "it is not a specify message, so add into cache queue.");
						messageQueue.add(msg);
					}
					// Specify messages are returned even though they are not queued.
					rs.put(msg.getMsg());
					LogUtil.i(LOGTAG, "add message to cache queue and prepare to broadcast. Right now the queue size is "
							+ messageQueue.size());
				}
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "new JSONArray failed --> JSON exception", e);
			return rs;
		}
		return rs;
	}

	/**
	 * This class also calls it directly as its teardown, not only the system. It unregisters the
	 * receivers, disconnects, nulls the client and resets heartbeat and status state.
	 */
	@Override
	public void onDestroy() {
		LogUtil.d(LOGTAG, "onDestroy()...");
		disconnectFromBroker();
		doConnectionLostWork();
	}

	/**
	 * The receivers are unregistered in their own try, so a failure there does not prevent the
	 * disconnect. The finally block nulls client and clears isStarted and isPrepared even if
	 * disconnect throws.
	 */
	private void disconnectFromBroker() {
		LogUtil.d(LOGTAG, "disconnectFromBroker()...");
		try {
			if (netReceiver != null) {
				LogUtil.i(LOGTAG, "unregister NetworkConnectionIntentReceiver.");
				unregisterReceiver(netReceiver);
				netReceiver = null;
			}
			if (startReceiver != null) {
				LogUtil.i(LOGTAG, "unregister ServiceStartReceiver.");
				unregisterReceiver(startReceiver);
				startReceiver = null;
			}
		} catch (Exception ex1) {
			LogUtil.e(LOGTAG, "unregister failed", ex1);
		}
		try {
			if (client != null) {
				LogUtil.i(LOGTAG, "disconnect from server.");
				client.disconnect();
			}
		} catch (MqttPersistenceException e) {
			LogUtil.e(LOGTAG, "disconnect failed --> persistence exception", e);
		} finally {
			client = null;
			isStarted = false;
			isPrepared = false;
		}
	}

	/**
	 * Sends one uninstall message for all pending domains on the service-level topic and forgets
	 * their status.
	 */
	private void sendUninstallMessage() {
		LogUtil.d(LOGTAG, "sendUninstallMessage()...");
		if (uninstallSet != null && uninstallSet.size() > 0) {
			String sendMsg = Utils.transformJSONData(MessageType.uninstall,
					null, uninstallSet, uuid);
			for (String domain : uninstallSet) {
				// Removing each domain's status means a reinstalled app starts from a fresh
				// getStatus entry.
				serviceMap.remove(domain);
			}
			send(MessageType.uninstall, null, sendMsg);
			uninstallSet = null;
		}
	}

	/**
	 * The action is the given name plus a suffix such as _G5 or _S5. FLAG_INCLUDE_STOPPED_PACKAGES
	 * lets receivers in apps that are in the stopped state get the broadcast.
	 */
	private void broadcastServiceMessage(String action, String topic,
			String message, String suffix) {
		LogUtil.d(LOGTAG, "broadcastServiceMessage()...");
		Intent broadcastIntent = new Intent();
		broadcastIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		broadcastIntent.setAction(action + suffix);
		broadcastIntent.putExtra("topic", topic);
		broadcastIntent.putExtra("message",
				message);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Reports a status code such as 200 or 520 to apps as a JSON message under one fixed action.
	 */
	private void broadcastSystemInfo(MessageType type, int code) {
		LogUtil.d(LOGTAG, "broadcastSystemInfo()...");
		String message = Utils.transformJSONData(type, null, null,
				String.valueOf(code));
		broadcastServiceMessage("com.netease.pushservice.core.PushLMessageService_V", type.toString(),
				message, "_G5");
	}

	/**
	 * Handles connectivity changes. Losing the network tears down and reports 500. Regaining it
	 * while disconnected sets the heartbeat interval by network type (120000 ms for Wi-Fi, 60000
	 * ms otherwise) and starts one connect attempt on a thread, guarded by isReconnected.
	 */
	private class NetworkConnectionIntentReceiver extends BroadcastReceiver {

		private final String LOGTAG = LogUtil
				.makeLogTag(NetworkConnectionIntentReceiver.class);

		@Override
		public void onReceive(Context ctx, Intent intent) {
			LogUtil.d(LOGTAG, "NetworkConnectionIntentReceiver onReceive()...");
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			if (!isNetworkOpened()) {
				doConnectionLostWork();
				LogUtil.i(LOGTAG, "network is not available now, service will wait.");
				broadcastSystemInfo(
						MessageType.service_disconnect,
						500);
			} else if (isNetworkOpened() && !isConnected()) {
				LogUtil.d(LOGTAG, "network is ok and try to connect to the server.");
				if (activeNetInfo != null && activeNetInfo.isConnected()) {
					if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						heart_beat_interval = 120000;
						LogUtil.d(LOGTAG, "wifi network is connected and set heart beat is "
								+ heart_beat_interval + "ms");
					} else {
						heart_beat_interval = 60000;
						LogUtil.d(LOGTAG, "mobile network is connected and set heart beat is "
								+ heart_beat_interval + "ms");
					}
				}
				if (!isReconnected) {
					LogUtil.d(LOGTAG, "network is changed and try to connect");
					isReconnected = true;
					new Thread(new Runnable() {
						@Override
						public void run() {
							LogUtil.i(LOGTAG, "try to connect.");
							tryToConnect();
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Builds the reconnect2 payload: users as domain:user:time:sign,
	 * broadcast and attachment as domain:time, entries joined by ';'.
	 */
	private String getReconnectData() {
		// For domain d with user u at time 100 and signature s, broadcast 200 and attachment 300,
		// the users part is d:u:100:s, the broadcast part d:200 and the attachment part d:300.
		// Missing times become 0 and missing signatures an empty string. Users of one hard-coded
		// domain who have a signature are also added to reconnectUsers.
		LogUtil.d(LOGTAG, "getReconnectData()...");
		Iterator<String> it = reconnectMap.keySet().iterator();
		String users = "";
		String broadcastTime = "";
		String attachmentTime = "";
		while (it.hasNext()) {
			String domain = it.next();
			if (!reconnectMap.containsKey(domain)) {
				LogUtil.d(LOGTAG, domain + " reconnect map is null.");
				continue;
			}
			ReconnectData rd = reconnectMap.get(domain);
			Map<String, String> usersMap = rd.getUsers();
			Map<String, String> sigMap = rd.getSignatures();
			for (String user : usersMap.keySet()) {
				String time;
				if (usersMap.get(user) == null) {
					time = "0";
				} else {
					time = usersMap.get(user);
				}
				String sign;
				if (sigMap.get(user) == null) {
					sign = "";
				} else {
					sign = sigMap.get(user);
				}
				if (domain.equals("note.youdao.com")) {
					if (!sign.equals("") && sign != null) {
						if (!reconnectUsers.contains(user)) {
							reconnectUsers.add(user);
						}
					}
				}
				users += domain + ":" + user + ":" + time + ":" + sign + ";";
			}
			broadcastTime += domain + ":" + rd.getBroadcast() + ";";
			attachmentTime += domain + ":" + rd.getAttachment() + ";";

		}
		// Drops the trailing ';' that the loop leaves.
		if (!users.equals("")) {
			users = users.substring(0, users.length() - 1);
		}
		if (!broadcastTime.equals("")) {
			broadcastTime = broadcastTime
					.substring(0, broadcastTime.length() - 1);
		}
		if (!attachmentTime.equals("")) {
			attachmentTime = attachmentTime.substring(0,
					attachmentTime.length() - 1);
		}
		String data = Utils.transformJSONData(MessageType.reconnect2, null,
				null, uuid, broadcastTime, attachmentTime, users);
		return data;
	}

	/**
	 * Merges an app's saved resume data for one domain into reconnectMap, removing the domain:
	 * prefix from each value. The entry d:u:100:s stores time 100 and signature s for u, and split
	 * with limit -1 keeps an empty signature, so d:u:100: still gives three parts. A user entry
	 * without exactly three parts returns before the final put, so what was parsed reaches
	 * reconnectMap only if the domain was already there.
	 */
	private void transformDataToReconnectMap(String domain, String s) {
		LogUtil.d(LOGTAG, "transformDataToReconnectMap()...");
		if (reconnectMap == null) {
			reconnectMap = new HashMap<String, ReconnectData>();
		}
		ReconnectData rd;
		if (reconnectMap.containsKey(domain)) {
			rd = reconnectMap.get(domain);
		} else {
			rd = new ReconnectData();
		}
		try {
			JSONObject object = new JSONObject(s);
			if (object.has("broadcast")) {
				String broadValue = object.getString("broadcast");
				// For domain d, broadcast d:200 becomes 200; a value for another domain is
				// ignored.
				if (broadValue.contains(domain + ":")) {
					broadValue = broadValue.replace(domain + ":", "");
					rd.setBroadcast(broadValue);
				}
			}
			if (object.has("attachment")) {
				String attachmentValue = object.getString("attachment");
				if (attachmentValue.contains(domain + ":")) {
					attachmentValue = attachmentValue
							.replace(domain + ":", "");
					rd.setAttachment(attachmentValue);
				}

			}
			if (object.has("users")) {
				String usersValue = object.getString("users");
				String[] array;
				if (usersValue.contains(";")) {
					array = usersValue.split(";");
				} else {
					array = new String[] { usersValue };
				}
				for (String userDomain : array) {
					if (userDomain.contains(domain + ":")) {
						userDomain = userDomain.replace(domain + ":", "");
					}
					String[] userArray = null;
					if (userDomain.contains(":")) {
						userArray = userDomain.split(":", -1);
					}
					if (userArray == null || userArray.length != 3) {
						LogUtil.d(LOGTAG, "reconnect data is error format.");
						return;
					}
					Map<String, String> usersMap = rd.getUsers();
					usersMap.put(userArray[0], userArray[1]);
					Map<String, String> sigMap = rd.getSignatures();
					sigMap.put(userArray[0], userArray[2]);
					if (domain.equals("note.youdao.com")) {
						if (userArray[2] != null && !userArray[2].equals("")) {
							if (!reconnectUsers.contains(userArray[0])) {
								reconnectUsers.add(userArray[0]);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "transform data failed --> JSON exception", e);
		}
		reconnectMap.put(domain, rd);
	}

	/**
	 * Applies one event to a domain's resume data. uninstall removes the domain; bind sets the
	 * signature and adds the user with time 0 if new; cancel_bindack removes the user and its
	 * signature. broadcast and attachment keep the larger timestamp, so 90 after a stored 100
	 * leaves 100; specify only raises the time of a user already present. Other types store an
	 * empty entry for the domain.
	 */
	private void setReconnectData(String domain, MessageType msgType,
			String user, String addInfo) {
		LogUtil.d(LOGTAG, "setReconnectData()...");
		if (reconnectMap == null) {
			reconnectMap = new HashMap<String, ReconnectData>();
		}
		ReconnectData rd;
		if (reconnectMap.containsKey(domain)) {
			rd = reconnectMap.get(domain);
		} else {
			rd = new ReconnectData();
		}

		if (msgType == MessageType.uninstall) {
			if (reconnectMap.containsKey(domain)) {
				reconnectMap.remove(domain);
			}
		} else {
			switch (msgType) {
			case bind:
				Map<String, String> signatures = rd.getSignatures();
				signatures.put(user, addInfo);
				rd.setSignatures(signatures);
				if (!rd.getUsers().containsKey(user)) {
					rd.getUsers().put(user, "0");
				}
				break;
			case cancel_bindack:
				Map<String, String> sigMap = rd.getSignatures();
				if (sigMap.containsKey(user)) {
					sigMap.remove(user);
				}
				Map<String, String> notifyMap = rd.getUsers();
				if (notifyMap.containsKey(user)) {
					notifyMap.remove(user);
				}
				rd.setUsers(notifyMap);
				rd.setSignatures(sigMap);
				break;
			case broadcast:
				if (Long.parseLong(addInfo) > Long.parseLong(rd.getBroadcast())) {
					rd.setBroadcast(addInfo);
				}
				break;
			case specify:
				Map<String, String> map = rd.getUsers();
				if (map.get(user) != null
						&& Long.parseLong(addInfo) > Long.parseLong(map
								.get(user))) {
					map.put(user, addInfo);
					rd.setUsers(map);
				}
				break;
			case attachment:
				if (Long.parseLong(addInfo) > Long.parseLong(rd.getAttachment())) {
					rd.setAttachment(addInfo);
				}
				break;
			default:
				break;
			}
			reconnectMap.put(domain, rd);
		}
	}

	/**
	 * Schedules a one-shot wall-clock alarm that restarts this service with the extra set to true,
	 * which prepareStart dispatches on. The system ignores extras when matching pending intents,
	 * so the request code keeps the heartbeat (0), timeout (1) and reconnect (2) alarms apart.
	 * Setting an alarm with a code already in use replaces the pending one.
	 */
	private void setAlarm(String extra, int requestCode, long delayTime) {
		LogUtil.d(LOGTAG, "setAlarm()...");
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("netease.pomelo.push.l.messageservice_V1").setPackage(getPackageName());
		intent.putExtra(extra, true);
		PendingIntent pendingIntent = PendingIntent.getService(this,
				requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
		am.set(AlarmManager.RTC, System.currentTimeMillis() + delayTime,
				pendingIntent);
	}

	/**
	 * Builds the same intent and request code as setAlarm, so the cancel matches the pending
	 * alarm.
	 */
	private void cancelAlarm(String extra, int requestCode) {
		LogUtil.d(LOGTAG, "cancelAlarm()...");
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("netease.pomelo.push.l.messageservice_V1").setPackage(getPackageName());
		intent.putExtra(extra, true);
		PendingIntent pendingIntent = PendingIntent.getService(this,
				requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
		am.cancel(pendingIntent);
	}

	/**
	 * Arms a 20000 ms timeout alarm, sends a ping, then schedules the next heartbeat. Every sixth
	 * heartbeat doubles the interval, up to 600000 ms: starting from 60000 it goes to 120000,
	 * 240000, 480000 and then 600000.
	 */
	private void sendHeartBeat() {
		LogUtil.d(LOGTAG, "sendHeartBeat()...");
		LogUtil.d(LOGTAG, "send heat beat message to server.");
		if (client == null) {
			onDestroy();
		} else {
			setAlarm("com.netease.pomelo.heartbeat.timeout_G5", 1, 20000L);
			send(MessageType.ping, null, "{}");
			if (heartbeat_times >= 5) {
				heart_beat_interval *= 2;
				if (heart_beat_interval > 600000L) {
					heart_beat_interval = 600000L;
				}
				LogUtil.i(LOGTAG, "heart beat interval is now: "
						+ heart_beat_interval + "ms");
				heartbeat_times = 0;
			} else {
				heartbeat_times++;
			}
			setAlarm("com.netease.pomelo.heartbeat_G5", 0,
					heart_beat_interval);
			LogUtil.d(LOGTAG, "heat beat has sent " + heartbeat_times
					+ " round normally, heartbeat interval is now: "
					+ heart_beat_interval + "ms");
		}
	}

	/**
	 * Resets heartbeat state, clears every domain's status and cancels both heartbeat alarms. It
	 * disconnects the client but keeps the object, so tryToConnect can connect it again. The
	 * reconnect alarm is left in place.
	 */
	private void doConnectionLostWork() {
		LogUtil.d(LOGTAG, "doConnectionLostWork()...");
		heartbeat_times = 0;
		heart_beat_interval = 60000L;
		serviceMap.clear();
		isReconnected = false;
		cancelAlarm("com.netease.pomelo.heartbeat.timeout_G5", 1);
		cancelAlarm("com.netease.pomelo.heartbeat_G5", 0);
		try {
			if (client != null) {
				acquireWakeLock();
				client.disconnect();
			}
		} catch (MqttPersistenceException e) {
			LogUtil.e(LOGTAG, "disconnect failed --> persistence exception", e);
		} finally {
			releaseWakeLock();
		}
		LogUtil.i(LOGTAG, "reset heart beat and now the heart beat interval is "
				+ heart_beat_interval + "ms");
	}

	/**
	 * Loads broker IPs from local_ip.dat, stored as one string joined with '&', so a&b gives [a,
	 * b]. When the property is absent, a default IP is written and used.
	 */
	private void saveLocalIP() {
		LogUtil.d(LOGTAG, "saveLocalIP()...");
		String localIP = FileUtil.getProperty("local_ip.dat", "serverIP");
		if (localIP != null) {
			if (localIP.indexOf("&") != -1) {
				storeIPs = localIP.split("&");
			} else {
				storeIPs = new String[1];
				storeIPs[0] = localIP;
			}
		} else {
			FileUtil.writeProperty("local_ip.dat", "serverIP",
					"203.0.113.10");
			storeIPs = new String[1];
			storeIPs[0] = "203.0.113.10";
		}
	}

	/**
	 * True when any resolved address of the name equals a stored IP. A failed lookup returns
	 * false.
	 */
	private boolean checkDomain(String publicDomain) {
		LogUtil.d(LOGTAG, "checkDomain()...");
		boolean result = false;
		InetAddress[] addresses = null;
		try {
			addresses = InetAddress.getAllByName(publicDomain);
		} catch (UnknownHostException e) {
			LogUtil.e(LOGTAG, "get ip address error");
		}
		if (addresses == null || storeIPs == null) {
			return result;
		}
		for (String ip : storeIPs) {
			for (InetAddress address : addresses) {
				String hostAddress = address.getHostAddress();
				if (ip.equals(hostAddress)) {
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * Handles a specify batch that an app hands back. The batch is queued for dedupe and
	 * acknowledged on a thread, and the newest message's timestamp becomes the user's resume time,
	 * which apps receive as domain:account/timestamp. If every message was seen before, nothing is
	 * acknowledged.
	 */
	private void ackMessage(String ackDomain, String ackMessage) {
		LogUtil.d(LOGTAG, "ackMessage()...");
		LogUtil.d(LOGTAG, "receive ack message : " + ackMessage);
		try {
			JSONArray syArray = addReceivedMessageToStore(ackDomain + "/"
					+ MessageType.specify.toString(), ackMessage, false);
			if (syArray.length() == 0) {
				LogUtil.d(LOGTAG, "ack message is duplicated");
			} else {
				JSONObject object = syArray.getJSONObject(syArray.length() - 1);
				String account = object.getString("user");
				// 服务器最新一条消息
				String serverLastReceiveTime = null;
				// 客户端最新一条消息
				String lastReceiveTime = null;
				if (object.has("lastTime")) {
					serverLastReceiveTime = object.getString("lastTime");
				}
				if (reconnectMap != null) {
					ReconnectData data = reconnectMap.get(ackDomain);
					if (data != null) {
						Map<String, String> map = data.getUsers();
						lastReceiveTime = map.get(account);
						// The local time is sent only when the server reports a newer lastTime:
						// with local 100 and server 150 the ack carries 100, and with local 200 it
						// carries null.
						if (serverLastReceiveTime == null
								|| lastReceiveTime == null
								|| Long.parseLong(lastReceiveTime) >= Long
										.parseLong(serverLastReceiveTime)) {
							lastReceiveTime = null;
						}
					}
				}
				AckThread ackThread = new AckThread(ackDomain, syArray,
						lastReceiveTime);
				ackThread.start();
				lastReceivedSpecifyTime = object.getLong("timestamp");
				setReconnectData(ackDomain, MessageType.specify, account,
						String.valueOf(lastReceivedSpecifyTime));
				broadcastServiceMessage(
						ackDomain,
						MessageType.specify.toString(),
						ackDomain + ":" + account + "/"
								+ String.valueOf(lastReceivedSpecifyTime),
						"_S5");
				LogUtil.i(LOGTAG, "last received specify message timestamp: "
						+ lastReceivedSpecifyTime);
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "ack message is error format.", e);
		}
	}

	/**
	 * Sends one ack for a batch: the message ids as a set, the user from the last parsed message,
	 * and the types joined with ';' in batch order, with an empty slot where a message has no
	 * type.
	 */
	private class AckThread extends Thread {
		private final String LOGTAG = LogUtil.makeLogTag(AckThread.class);
		private String domain;
		private JSONArray syArray;
		private String lastReceiveTime;

		public AckThread(String domain, JSONArray array, String lastReceiveTime) {
			this.domain = domain;
			this.syArray = array;
			this.lastReceiveTime = lastReceiveTime;
		}

		public void run() {
			LogUtil.d(LOGTAG, "AckThread run()...");
			Set<String> msgIds = new HashSet<String>();
			String user = null;
			String types = "";
			if (syArray != null) {
				for (int i = 0; i < syArray.length(); i++) {
					try {
						JSONObject object = syArray.getJSONObject(i);
						user = object.getString("user");
						msgIds.add(object.getString("msgId"));
						if (object.has("type")) {
							types += object.getString("type");
						}
						if (i != syArray.length() - 1) {
							types += ";";
						}
					} catch (JSONException ex) {
						LogUtil.e(LOGTAG, "resolve specify message failed --> JSON exception ",ex);
					}
				}
				LogUtil.i(LOGTAG, "ack user:" + user);
				String sendMsg = Utils.transformJSONData(MessageType.ack,
						null, msgIds, user, types, lastReceiveTime);
				send(MessageType.ack, domain, sendMsg);
			} else {
				LogUtil.d(LOGTAG, "ack message is null.");
				return;
			}
		}
	}

	/**
	 * Creates and acquires a partial wake lock only when none is held; it keeps the CPU running
	 * while the screen may turn off.
	 */
	private void acquireWakeLock() {
		LogUtil.d(LOGTAG, "acquireWakeLock()...");
		if (wakeLock == null) {
			LogUtil.d(LOGTAG, "Acquiring wake lock");
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this
					.getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	/**
	 * Errors are ignored, and the reference is cleared only after a successful release.
	 */
	private void releaseWakeLock() {
		LogUtil.d(LOGTAG, "releaseWakeLock()...");
		try {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Throwable e) {
		}
	}

	// get ip addresses from server
	private class HttpGetResult implements Callable<String> {

		/**
		 * Default result, kept when the host already resolves to a stored IP or the lookup yields
		 * no IPs.
		 */
		String result = "broker.example";

		@Override
		public String call() throws Exception {
			LogUtil.d(LOGTAG, "begin future task...");
			// If the host resolves to a stored IP, the host name is kept. Otherwise the public IP
			// list is fetched and saved as an '&'-joined property in the form saveLocalIP reads,
			// and one IP is picked at random.
			boolean mapped = checkDomain(host);
			if (!mapped) {
				LogUtil.d(LOGTAG, "domain cannot be mapped to local ips");
				String httpResult = Utils
						.getHttpResponse("http://ipservice.example/dns/publicIps?domain=broker.example");
				String localIP = "";
				if (!httpResult.equals("") && httpResult != null) {
					try {
						JSONObject object = new JSONObject(httpResult);
						JSONArray array = object.getJSONArray("publicIps");
						// storeIPs is replaced only for a non-empty list, so an empty reply keeps
						// the earlier IPs.
						if (array.length() != 0) {
							storeIPs = new String[array.length()];
						}
						for (int i = 0; i < array.length(); i++) {
							storeIPs[i] = array.getString(i);
							localIP += array.getString(i);
							if (i != array.length() - 1) {
								localIP += "&";
							}
						}
					} catch (JSONException e) {
						LogUtil.e(LOGTAG, "public ips parse error --> JSON exception");
					}
					if (!localIP.equals("")) {
						FileUtil.writeProperty("local_ip.dat",
								"serverIP", localIP);
					}
				}
				if (storeIPs.length != 0) {
					result = storeIPs[Utils.getRandomNum(storeIPs.length)];
				}
			}
			return result;
		}
	}
}
