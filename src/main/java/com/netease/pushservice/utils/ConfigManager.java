package com.netease.pushservice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.util.Properties;

/***
 * @Class ConfigManager
 * @function manage config properties for a NetEase client, include those loaded from system
 *           config files and transmitted in from outside.
 * 
 */
public class ConfigManager {
	private static final String LOGTAG = LogUtil.makeLogTag(ConfigManager.class);

	// properties will be used in all the service
	public static Properties codeProps;
	/**
	 * Both fields are static, so every new ConfigManager reloads them and replaces what earlier
	 * instances loaded.
	 */
	public static Properties configProps;

	// sdk properties
	private String host;
	private int port;
	private String sdkVersion;
	private String sdkKey;

	// shared preference
	private Context context;
	private ApplicationInfo appInfo;
	private SharedPreferences sharedPrefs;

	/*************************************************************************
	 ****************************** Constructor ******************************
	 *************************************************************************/
	/***
	 * Default constructor
	 * 
	 * @param context
	 */
	public ConfigManager(Context context) {
		LogUtil.d(LOGTAG, "ConfigManager()...");

		// set default values for member, keeping the broker already configured
		SharedPreferences saved = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Reuse the host and port saved by an earlier instance, falling back to ONLINE_HOST and
		// ONLINE_PORT only when nothing was saved.
		this.host = saved.getString(Constants.NETEASE_HOST, Constants.ONLINE_HOST);
		this.port = saved.getInt(Constants.NETEASE_PORT, Constants.ONLINE_PORT);

		// do initialization
		init(context);
	}

	/***
	 * Constructor
	 * 
	 * @param host
	 * @param port
	 * @param context
	 */
	public ConfigManager(String host, int port, Context context) {
		LogUtil.d(LOGTAG, "ConfigManager()...");

		// config server information
		this.host = host;
		this.port = port;

		// config sdk information
		init(context);
	}

	/*************************************************************************
	 ******************************** Methods ********************************
	 *************************************************************************/
	/***
	 * Initialization member & properties
	 * 
	 * @param context
	 */
	private void init(Context context) {
		// set up necessary context for sharedPreference
		this.context = context;

		// load system properties from config files
		codeProps = loadSysProperties(Constants.CODE_PROPERTIES);
		// Never null: a missing or unreadable resource yields an empty Properties.
		configProps = loadSysProperties(Constants.CONFIG_PROPERTIES);

		// load & save properties
		ApplicationInfo appInfo = loadMetaData();
		restoreProperties(configProps, appInfo);
	}

	/***
	 * Load meta date from configuration xml
	 * 
	 * @return
	 */
	private ApplicationInfo loadMetaData() {
		LogUtil.d(LOGTAG, "loadProperties()...");

		try {
			// On NameNotFoundException the field keeps its previous value, which is null on a
			// fresh instance.
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(LOGTAG, "failed to find package name --> namenotfound exception", e);
		}

		return appInfo;
	}

	/***
	 * Load system properties from configuration files
	 * 
	 * @param path
	 */
	private Properties loadSysProperties(String path) {
		LogUtil.d(LOGTAG, "loadSysProperties()...");

		// intiailzie properties
		Properties props = null;

		try {
			// create new properties
			props = new Properties();

			// load properties from file
			InputStream in = ConfigManager.class.getResourceAsStream(path);

			// load & close
			props.load(in);
			// Reached only when load succeeds. A missing resource makes getResourceAsStream return
			// null, load throws, and the catch below returns the empty Properties.
			in.close();
		} catch (Exception e) {
			LogUtil.e(LOGTAG, "load properties failed --> IOException", e);
		}

		return props;
	}

	/***
	 * Reload necessary info to shared preferences for use
	 * 
	 * @param props
	 * @param appInfo
	 */
	private void restoreProperties(Properties props, ApplicationInfo appInfo) {
		LogUtil.d(LOGTAG, "restoreProperties()...");

		// get default values from config
		this.sdkVersion = props.getProperty(Constants.SDK_VERSION);
		// Null when config.properties lacks the key; the null is then written to shared
		// preferences as is.
		this.sdkKey = props.getProperty(Constants.SDK_KEY);

		// update shared preferences
		sharedPrefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPrefs.edit();

		// Meta-data is written first, so the host, port and SDK entries put below override any
		// meta-data key of the same name.
		for (String key : appInfo.metaData.keySet()) {
			try {
				editor.putString(key, appInfo.metaData.getString(key));
			} catch (Exception e) {
				// not handle yet
			}
		}

		// save server information
		editor.putString(Constants.NETEASE_HOST, this.host);
		// Port is stored as an int, so read it with getInt; getProperty reads values as Strings.
		editor.putInt(Constants.NETEASE_PORT, this.port);

		// save other properties
		editor.putString(Constants.SDK_VERSION, this.sdkVersion);
		editor.putString(Constants.SDK_KEY, this.sdkKey);

		// make it work
		editor.commit();
	}

	/***
	 * Read property from shared preferences
	 * 
	 * @param key
	 * @return
	 */
	public String getProperty(String key) {
		LogUtil.d(LOGTAG, "getProperty()...");
		// A missing key gives the CONFIG_NOT_EXIST sentinel rather than null; callers must compare
		// against it.
		return sharedPrefs.getString(key, Constants.CONFIG_NOT_EXIST);
	}

	/***
	 * Set up property to shared preferences
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean setProperty(String key, String value) {
		LogUtil.d(LOGTAG, "setProperty()...");

		// get editor
		SharedPreferences.Editor editor = sharedPrefs.edit();

		// set value for key
		editor.putString(key, value);

		// make it work
		return editor.commit();
	}
}
