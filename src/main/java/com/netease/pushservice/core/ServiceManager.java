/*
 * A process-wide singleton that links app code to the push message service. One of the init
 * overloads must run first; until then startService, getProperty and every request return early.
 * startService either starts the service by intent and binds once a SERVICE_CONNECT broadcast
 * arrives, or binds at once when a service version is found. Requests (register, bind, cancel
 * bind, send, report) go through processHandler, which calls the binder directly when connected
 * and otherwise queues the call as a handler replayed on bind or connect. Replies reach callers
 * through SystemMessageReceivers registered per Context and kept in receiverMap until
 * removeEventHandler unregisters them.
 */
package com.netease.pushservice.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;
import com.netease.pushservice.receiver.SystemMessageReceiver;
import com.netease.pushservice.utils.ConfigManager;
import com.netease.pushservice.utils.FileUtil;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Push推送服务管理器
 * 
 */
public class ServiceManager {
	
	// 调试的log
	private final static String LOGTAG = LogUtil.makeLogTag(ServiceManager.class);
	// 默认使用service版本
	private int serviceVersion = 1;
	// 配置文件管理器
	private ConfigManager config;
	// 推送消息service
	private IMessageService service;
	// 是否初始化成功
	private boolean isInited;
	// 服务是否已断开连接
	private boolean isServiceLost;
	// service管理器单例实例
	private static ServiceManager serviceManager;
	// service绑定事件集合
	private Map<Context, List<EventHandler>> serviceBindMap;
	// service解除绑定事件集合
	private Map<Context, List<EventHandler>> serviceUnBindMap;
	// 系统消息receiver
	private Map<Context, List<SystemMessageReceiver>> receiverMap;
	// log level
	private static int level;
	
	// push服务连接管理器
	private ServiceConnection connection = new ServiceConnection() {
		// Replays every handler queued under SERVICE_BIND, mostly deferred rpcInvoke calls from
		// processHandler, then clears the map so each queued call runs once; the clear drops
		// entries for all contexts.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			LogUtil.i(LOGTAG, "onServiceConnected() --> Service is binded successfully.");
			service = IMessageService.Stub.asInterface(binder);
			isServiceLost = false;
			// 处理service与receiver的缓存事件
			Utils.processEvent(serviceBindMap, EventType.SERVICE_BIND);
			// 清空缓存事件队列
			serviceBindMap.clear();
		}

		// Setting isServiceLost here lets the next processHandler call with no service rebind
		// instead of only queuing.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.i(LOGTAG, "onServiceDisconnected() --> Service is disconnect.");
			service = null;
			isServiceLost = true;
			// 处理service与receiver的缓存事件
			Utils.processEvent(serviceUnBindMap, EventType.SERVICE_UNBOUND);
			// 清空缓存事件队列
			serviceUnBindMap.clear();
		}
		
	};
	/**
	 * ServiceMaanger private 构造函数
	 */
	private ServiceManager(){
		LogUtil.d(LOGTAG, "ServiceManager()...");
		
		serviceBindMap = new HashMap<Context, List<EventHandler>>();
		serviceUnBindMap = new HashMap<Context, List<EventHandler>>();
		receiverMap = new HashMap<Context, List<SystemMessageReceiver>>();
	}
	/**
	 * 获取ServiceManager的对象实例
	 * @return ServiceMaanger 实例
	 */
	public static ServiceManager getInstance(){
		LogUtil.d(LOGTAG, "getInstance()...");
		
		// Created on the first call; later calls return the same object, so the bind maps,
		// receivers and connection are shared by all callers.
		if (serviceManager == null){
			serviceManager = new ServiceManager();
		}
		
		return serviceManager;
	}
	/**
	 * 初始化service manager
	 * @param context context
	 */
	public void init(Context context){
		LogUtil.d(LOGTAG, "init()...");
		
		// Replaces any earlier config; isInited is the flag the other public methods test before
		// doing anything.
		config = new ConfigManager(context);
		isInited = true;
	}
	/**
	 * 初始化service manager
	 * @param host host
	 * @param port port
	 * @param context context
	 */
	public void init(String host, int port, Context context){
		LogUtil.d(LOGTAG, "init()...");
		
		config = new ConfigManager(host, port, context);
		isInited = true;
	}
	/**
	 * 启动Push服务
	 * @param context context
	 */
	public void startService(final Context context){
		LogUtil.d(LOGTAG, "startService()...");
		if(!isInited){
			LogUtil.i(LOGTAG, "service manager is not inited.");
			return;
		}
		
		// hasService also stores the found version in serviceVersion, which bindService uses to
		// build the action name.
		if(!this.hasService(context)){
			// 服务不存在
			LogUtil.d(LOGTAG, "start service directly");
			// The listener is registered before the thread starts the service, so it is already in
			// place when the service broadcasts SERVICE_CONNECT.
			this.addBindServiceListener(context);
			LogUtil.i(LOGTAG, "startService() --> Create a new service.");
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					LogUtil.d(LOGTAG, "startService() --> Start a push message service.");
					Intent intent = PushLMessageService_V1.getIntent().setPackage(context.getPackageName());
					// The service receives the static log level current at this moment; a later
					// setLoggerLevel does not reach it through this intent.
					intent.putExtra("logLevel", level);
					context.startService(intent);
				}
			});
			thread.start();
	     } else {
	    	// 服务存在
	    	LogUtil.d(LOGTAG, "bind service directly");
	    	this.bindService(context);
	    }
	}
	/**
	 * 添加bind service事件的监听
	 * @param context
	 */
	private void addBindServiceListener(final Context context){
		LogUtil.d(LOGTAG, "addBindServiceListener()...");
		
		this.addEventHandler(context, EventType.SERVICE_CONNECT, new EventHandler() {

			@Override
			public void processEvent(Event event) {
				LogUtil.i(LOGTAG, "processEvent() --> Bind a push message service.");
				// bind service
				bindService(context);
			}
			
		});
	}
	/**
	 * 启动绑定push服务
	 * @param context context
	 */
	private void bindService(Context context){
		LogUtil.d(LOGTAG, "bindService()...");
		
		// With serviceVersion 2 the action is "netease.pomelo.push.l.messageservice_V2";
		// setPackage limits the match to this app's own package.
		String name = "netease.pomelo.push.l.messageservice_V" + this.serviceVersion;
		Intent intent = new Intent(name).setPackage(context.getPackageName());
		LogUtil.d(LOGTAG, "bind service is : " + name);
		// Bound through the application context with the shared connection; unboundService unbinds
		// through the same context, as Android requires a matching pair.
		context.getApplicationContext().bindService(intent, connection, 
				Context.BIND_AUTO_CREATE);
	}
	/**
	 * 获取属性名称的配置信息
	 * @param name 属性名称
	 * @return 属性对应的值
	 */
	public String getProperty(String name){
		LogUtil.d(LOGTAG, "getProperty()...");
		String value = null;
		// Before init there is no config, so null is returned.
		if(!isInited){
			LogUtil.i(LOGTAG, "service manager is not inited.");
			return value;
		}
		
		value = config.getProperty(name);
		
		return value;
	}
	/**
	 * 判断相应的push服务是否存在，是否需要在此启动
	 * @param context context
	 * @return 是否存在
	 */
	private boolean hasService(Context context){
		LogUtil.d(LOGTAG, "hasService()...");
		
		// A version below 1, such as 0, means no running service and returns false; a version such
		// as 2 is kept in serviceVersion and returns true.
		int version = Utils.getServiceVersion(context);
		boolean hasSvr = true;

		if(version < 1){
			// 需要启动新服务
			LogUtil.d(LOGTAG, "try to start new service");
			hasSvr = false;
		} else {
			// 使用原先的服务
			LogUtil.d(LOGTAG, "no need to start new service");
			this.serviceVersion = version;
		}
		
		return hasSvr;
	}
	/**
	 * 检测版本是否改变.
	 * @param context context
	 */
	private void checkService(Context context){
		LogUtil.d(LOGTAG, "checkService()...");
		
		int version = Utils.getServiceVersion(context);
		// Unlike hasService, this copies any reported version, including values below 1, before a
		// rebind.
		if(this.serviceVersion != version){
			this.serviceVersion = version;
		}
	}
	/**
	 * 设置调试的限制
	 * 
	 * @param level log level
	 */
	public static void setLoggerLevel(int level){
		LogUtil.setLevel(level);
		ServiceManager.level = level;
	}
	/**
	 * 设置调试模式,输出所有log信息
	 * @param model 是否是debug模式
	 */
	public static void setDebugModel(boolean model){
		// Passing false leaves the current level unchanged.
		if(model){
			LogUtil.setLevel(3);
			ServiceManager.level = 3;
		}
	}
	/**
	 * 解除绑定服务
	 * @param context
	 */
	public void unboundService(Context context){
		LogUtil.d(LOGTAG, "unboundService()...");
		// Android does not call onServiceDisconnected after unbindService, so the state is reset
		// here by hand, and queued SERVICE_UNBOUND handlers do not run.
		context.getApplicationContext().unbindService(this.connection);
		service = null;
		isServiceLost = true;
	}
	/**
	 * 注册系统消息事件的监听器
	 * @param context 当前上下文
	 * @param systemReceiver 系统消息接收器
	 * @param isService 是否是service
	 */
	private void registerReceiver(Context context, SystemMessageReceiver systemReceiver, boolean isService){
		LogUtil.d(LOGTAG, "registerReceiver()...");
		IntentFilter sysFilter = new IntentFilter();
		// Service events share one fixed action, while request replies use the configured domain,
		// e.g. domain "d.com" gives "d.com/sys_G5".
		if(isService){
			sysFilter.addAction("com.netease.pushservice.core.PushLMessageService_V_G5");
		} else {
			sysFilter.addAction(this.getDomain() + "/sys" + "_G5");
		}
		
		if (systemReceiver != null){
			context.registerReceiver(systemReceiver, sysFilter);
		}
	}
	/**
	 * 获取配置的域名
	 * @return 域名
	 */
	public String getDomain(){
		LogUtil.d(LOGTAG, "getDomain()...");
		return this.getProperty("NETEASE_DOMAIN");
	}
	/**
	 * 添加事件处理器
	 * @param context 当前上下文
	 * @param type 事件类型
	 * @param handler 事件处理器
	 */
	public void addEventHandler(Context context, EventType type, EventHandler handler){
		LogUtil.d(LOGTAG, "addEventHandler()...");
		
		// The five service events get a broadcast receiver matched by the type's name;
		// SERVICE_BIND and SERVICE_UNBOUND handlers are only cached until the next connect or
		// disconnect callback; any other type is ignored.
		switch(type){
		case SERVICE_CONNECT:
		case SERVICE_DISCONNECT:
		case SERVICE_SEND_FAILED:
		case SERVICE_HEARTBEAT_FAILED:
		case SERVICE_CONNECT_FAILED:
			// push service 事件
			this.generateReceiver(context, handler, true, type.toString());
			break;
		case SERVICE_BIND:
			// service事件缓存
			Utils.addEvent(this.serviceBindMap, context, handler);
			break;
		case SERVICE_UNBOUND:
			// service事件缓存
			Utils.addEvent(this.serviceUnBindMap, context, handler);
			break;
		default:
			LogUtil.d(LOGTAG, "there is no such event type.");
			break;
		}
	}
	/**
	 * 注册系统消息接受器receiver
	 * @param context context
	 * @param handler handler
	 * @param isService 是否是service事件
	 * @param id 消息id
	 */
	private void generateReceiver(Context context, EventHandler handler, boolean isService, String id){
		LogUtil.d(LOGTAG, "generateReceiver()...");
		SystemMessageReceiver receiver = new SystemMessageReceiver();
		receiver.setHandler(handler);
		// A reply receiver is matched by message id, a service-event receiver by event type name.
		if(isService == false){
			receiver.setId(id);
		} else {
			receiver.setType(id);
		}
		// 注册接收器
		this.registerReceiver(context, receiver, isService);
		List<SystemMessageReceiver> list = null;
		//缓存事件
		if(!this.receiverMap.containsKey(context)){
			list = new ArrayList<SystemMessageReceiver>();
		} else {
			list = this.receiverMap.get(context);
		}
		list.add(receiver);
		this.receiverMap.put(context, list);
	}
	/**
	 * 解除事件处理器
	 * @param context 当前上下文
	 */
	public void removeEventHandler(Context context){
		LogUtil.d(LOGTAG, "removeEventHandler()...");
		// Removing first means a second call for the same context finds nothing to unregister.
		List<SystemMessageReceiver> list = this.receiverMap.remove(context);
		if (list != null){
			for(SystemMessageReceiver sr : list){
				context.unregisterReceiver(sr);
			}
		}
		
		// The context stays as a key, but its queued bind and unbind handlers are replaced with
		// null, discarding them.
		this.serviceBindMap.put(context, null);
		this.serviceUnBindMap.put(context, null);
	}
	/**
	 * 注册客户端到push服务端
	 * @param context 当前上下文
	 * @param client 域名
	 * @param appkey 客户分配的app key
	 * @param version 客户端版本
	 * @param data data
	 * @param handler 注册消息处理器
	 */
	public void register(final Context context, final String client, final String appkey, final String version, final Map<String,String> data, final EventHandler handler){
		LogUtil.d(LOGTAG, "register()...");
		// 把域名写入配置文件
		FileUtil.writeProperty("register_domain.dat", this.getPackageName(context), client);
		// The message id goes first in args, so it becomes both the first RPC argument and the key
		// of the reply receiver.
		String id = Utils.generateMsgId(MessageType.register);
		try {
			this.processHandler(context, handler, EventType.REGISTER, data, false, id, client, appkey, version);
		} catch (RemoteException e) {
			LogUtil.e(LOGTAG, "register failed --> remote exception");
		}
	}
	/**
	 * 绑定消息
	 * @param context 当前上下文
	 * @param subToken 账号
	 * @param client 域名
	 * @param appkey 客户分配的app key
	 * @param version 客户端版本
	 * @param sign 签名的账号信息
	 * @param nonce 随机字符串
	 * @param timestamp 过期时间
	 * @param isoverwrite 是否已登录
	 * @param data data
	 * @param handler 注册消息处理器
	 */
	public void bindAccount(final Context context, final String subToken, final String client,
			final String appkey, final String version, final String sign, final String nonce,
			final String timestamp, final boolean isoverwrite, final Map<String, String> data, final EventHandler handler){
		LogUtil.d(LOGTAG, "bindAccount()...");
		// 签名账号
		config.setProperty("com.netase.pomelo.signature_G5" + client + ":" + subToken, sign);
		// 时间戳
		String ts = config.getProperty("com.netase.pomelo.timestamp_G5" + client + ":" + subToken);
		// The config returns the string "value not exist." for a missing key; a first bind then
		// seeds the timestamp with "0".
		if(ts.equals("value not exist.")){
			config.setProperty("com.netase.pomelo.timestamp_G5" + client + ":" + subToken, "0");
		}
		FileUtil.writeProperty("register_domain.dat", this.getPackageName(context), client);
		String id = Utils.generateMsgId(MessageType.bind);
		try {
			this.processHandler(context, handler, EventType.BIND_ACCOUNT, data, isoverwrite, id, subToken, client, appkey, version, sign, nonce, timestamp);
		} catch (RemoteException e) {
			LogUtil.e(LOGTAG, "bind failed --> remote exception");
		}
	}
	/**
	 * 取消绑定内部域账号操作
	 * @param context 当前上下文
	 * @param client 域名
	 * @param account 账号
	 * @param handler 消息处理接口
	 */
	public void cancelBind(Context context, String client, String account, EventHandler handler){
		LogUtil.d(LOGTAG, "cancelBind()...");
		
		// 清除相应的签名
		config.setProperty("com.netase.pomelo.signature_G5" + client + ":" + account, "");
		
		// send cancle bind to service
		this.sendCancleBindToService(context, client, account);

		String id = Utils.generateMsgId(MessageType.cancel_bind);
		try {
			this.processHandler(context, handler, EventType.CANCEL_BIND_ACCOUNT, null, false, id, client, account);
		} catch (RemoteException e) {
			LogUtil.e(LOGTAG, "cancel bind account failed --> remote exception");
		}
	}
	/**
	 * 发送普通消息
	 * @param context 当前上下文
	 * @param client 域名
	 * @param data data
	 * @param handler 消息处理器
	 */
	public void sendMessage(Context context, String client, Map<String,String> data, EventHandler handler){
		LogUtil.d(LOGTAG, "sendMessage()...");
		String id = Utils.generateMsgId(MessageType.ordinary);
		try {
			this.processHandler(context, handler, EventType.SEND_MESSAGE, data, false, id, client);
		} catch (RemoteException e) {
			LogUtil.e(LOGTAG, "send ordinary message failed --> remote exception");
		}
	}
	/**
	 * 信息上报到Push服务后台
	 * @param context 当前上下文
	 * @param client 域名
	 * @param data data
	 * @param handler 消息处理器
	 */
	public void reportInfo(Context context, String client, Map<String,String> data, EventHandler handler){
		LogUtil.d(LOGTAG, "reportInfo()...");
		String id = Utils.generateMsgId(MessageType.reportInfo);
		try {
			this.processHandler(context, handler, EventType.REPORT_INFORMATION, data, false, id, client);
		} catch (RemoteException e) {
			LogUtil.e(LOGTAG, "report information failed --> remote exception");
		}
	}
	/**
	 * 报送消息给服务器
	 * @param context 当前上下文
	 * @param domain 域账号
	 * @param message 消息
	 */
	public void ackMessage(Context context, String domain, String message){
		// The version is at least 1, so a reported 0 still targets
		// "netease.pomelo.push.l.messageservice_V1".
		int version = Math.max(Utils.getServiceVersion(context), 1);
		String name = "netease.pomelo.push.l.messageservice_V" + version;
		Intent intent = new Intent(name).setPackage(context.getPackageName());
		// Both values must be non-null and non-empty; otherwise nothing is sent and only an error
		// is logged.
		if (domain != null && !domain.equals("") && message != null && !message.equals("")){
			intent.putExtra("pomelo_ack_domain", domain);
			intent.putExtra("pomelo_ack_message", message);
			context.startService(intent);
		} else {
			LogUtil.e(LOGTAG, "ack message parameter is error.");
		}
	}
	/**
	 * 处理每个客户端需要的service和receiver事件
	 * @param context 当前上下文
	 * @param handler 此消息的处理器
	 * @param type 消息类型
	 * @param map 消息data
	 * @param args 其它消息信息
	 */
	private void processHandler(final Context context, final EventHandler handler, final EventType type, 
			final Map<String,String> map, final boolean isLogined, final String... args) throws RemoteException{
		LogUtil.d(LOGTAG, "processHandler()...");
		if(!isInited){
			LogUtil.i(LOGTAG, "service manager is not inited.");
			return;
		}
		// Three states: connected, so the call goes out now; bound but not connected, so it is
		// deferred; not bound, so it waits for the next bind.
		if(service != null && service.isConnected()){
			// service已启动连接
			this.rpcInvoke(type, map, isLogined, args);
		} else if(service != null){
			// service未启动连接
			if(this.hasService(context) && this.serviceVersion != 1){
				// 更换service消息，重新绑定service
				this.addEventHandler(context, EventType.SERVICE_BIND, new EventHandler() {

					@Override
					public void processEvent(Event event) {
						try {
							rpcInvoke(type, map, isLogined, args);
						} catch (RemoteException e) {
							LogUtil.d(LOGTAG, "rpc invoke failed --> remote exception");
						}
					}
					
				});
				this.bindService(context);
			} else {
				// 未更换service消息，等待push servuce连接
				this.addEventHandler(context, EventType.SERVICE_CONNECT, new EventHandler() {

					@Override
					public void processEvent(Event event) {
						try {
							rpcInvoke(type, map, isLogined, args);
						} catch (RemoteException e) {
							LogUtil.d(LOGTAG, "rpc invoke failed --> remote exception");
						}
					}
					
				});
			}
		} else {
			// service未启动
			this.addEventHandler(context, EventType.SERVICE_BIND, new EventHandler() {
				@Override
				public void processEvent(Event event) {
					try {
						rpcInvoke(type, map, isLogined, args);
					} catch (RemoteException e) {
						LogUtil.d(LOGTAG, "rpc invoke failed --> remote exception");
					}
				}
			});
			// A bind is started only after a loss; otherwise the queued handler waits for the next
			// onServiceConnected.
			if (isServiceLost) {
				this.checkService(context);
				this.bindService(context);
			}
		}
		
		// For every type but OFFLINE_MESSAGE a reply receiver keyed by args[0], the message id, is
		// registered whether the call ran now or was queued.
		if(type != EventType.OFFLINE_MESSAGE){
			// 缓存事件
			this.generateReceiver(context, handler, false, args[0]);
		}
	}
	/**
	 * 调用远程服务器功能
	 * @param type 消息类型
	 * @param map 消息data
	 * @param isoverwrite 是否已登录
	 * @param args 其它消息信息
	 */
	private void rpcInvoke(EventType type, Map<String,String> map, boolean isoverwrite, String... args) throws RemoteException{
		LogUtil.d(LOGTAG, "rpcInvoke()...");
		// Java evaluates arguments left to right, so args are consumed in order: REGISTER passes
		// id, client, appkey, version; BIND_ACCOUNT passes eight strings, id through timestamp.
		int i = 0;
		switch(type){
		case REGISTER:
			this.service.register(args[i++], args[i++], args[i++], args[i++], map);
			break;
		case BIND_ACCOUNT:
			this.service.bindAccount(args[i++], args[i++], args[i++], args[i++], args[i++], 
					args[i++], args[i++], args[i++], isoverwrite, map);
			break;
		case CANCEL_BIND_ACCOUNT:
			this.service.cancelBind(args[i++], args[i++], args[i++]);
			break;
		case SEND_MESSAGE:
			this.service.sendMessage(args[i++], args[i++], map);
			break;
		case REPORT_INFORMATION:
			this.service.reportInfo(args[i++], args[i++], map);
			break;
		// Any other type, including OFFLINE_MESSAGE, sends nothing.
		default:
			break;
		}
	}
	/**
	 * 获取应用程序包名.
	 * @param context 上下文
	 * @return 包名
	 */
	private String getPackageName(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = null;
		try {
			// The name is read back from the PackageInfo that PackageManager returns for the
			// context's own package.
			info = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ex) {
			LogUtil.e(LOGTAG, "get package name failed --> package name not found exception", ex);
		}
		
		LogUtil.i(LOGTAG, info.packageName);
		return info.packageName;
	}
	/**
	 * 发送解除绑定消息到service
	 * @param context
	 * @param domain
	 * @param user
	 */
	private void sendCancleBindToService(Context context, String domain, String user){
		int version = Math.max(Utils.getServiceVersion(context), 1);
		String name = "netease.pomelo.push.l.messageservice_V" + version;
		Intent tent = new Intent(name).setPackage(context.getPackageName());
		
		// Domain and user are joined with a colon, e.g. "d" and "u" give "d:u".
		String msg = domain + ":" + user;
		tent.putExtra("com.netease.pomelo.cancle_bind_G5", msg);
		context.startService(tent);
	}
}
