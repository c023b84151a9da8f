/*
 * Static helpers shared across the app: login prompts and toasts, ids and keys persisted through
 * AppDataHelper, image URL rewriting and cached image loading, a key/value store in the `common`
 * SQLite table, text and time formatting, and a background task that binds the device to the push
 * service. Several helpers share AppDataHelper keys: getUDID and getRC4Key create "udid" and
 * "rc4Key" on their first call and reuse them afterwards. logoutServer reads "account",
 * "loginToken", "sid" and "logout_url" and encrypts with getRC4Key. BindPomeloTask reads and sets
 * the static mBinded flag, so binding is attempted until a callback reports success.
 */
package com.netease.gameservice.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.CheckImageTask;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.volley.toolbox.ImageLoader;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechRecognizer;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.activity.LoginActivity;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.pushservice.core.ServiceManager;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一些公共函数
 *
 */
public class Commons {
	/**登录请求码*/
	public final static int REQUEST_CODE_LOGIN = 1;

	/** 显示未登录提示*/
	public static void showLoginDialog(final Activity context) {
		// A new dialog is built on every call. The left button only dismisses it. The right button
		// dismisses it and then opens LoginActivity with REQUEST_CODE_LOGIN, so the caller's
		// onActivityResult can recognise the return from login.
		DialogNormal dialog = new DialogNormal(context, R.style.NoTitleDialog);
			dialog.setData("提醒", "未登录不能使用该功能，请先登录再进入使用。", "取消", "登录");
			dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});

			dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();

					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivityForResult(intent, Commons.REQUEST_CODE_LOGIN);
				}
			});
			dialog.show();
	}

	 /**
	  * 获取唯一标识
	  * @return
	  */
    public static String getUDID(Context context) {
    	 // The id is computed once and stored under "udid". Later calls return the stored value,
    	 // so the id stays stable even when it came from the random fallback.
    	 AppDataHelper appDataHelper = AppDataHelper.getInstance(context);
    	 String udid = appDataHelper.getString("udid", null);
    	 if (udid == null) {
    		 TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        	 // Fallback order is the telephony device id, then Build.SERIAL, then current millis
        	 // plus a random number below 100000, giving a value shaped like "12345,678".
        	 udid = tm.getDeviceId();
        	 if (udid == null) {
        		 udid = Build.SERIAL;
        	 }
        	 if (udid == null) {
        		 Random rand = new Random();
        		 int rv = rand.nextInt(100000);
        		 long mcurtime = System.currentTimeMillis();
        		 udid = mcurtime + "," + rv;
        	 }
        	 appDataHelper.putString("udid", udid);
    	 }
    	return udid;
    }

	/** 获取一个Intent*/
	public static Intent getIntent(Context packageContext,
			Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(packageContext, cls);
		return intent;
	}

	/**
     * 将一段文字（text）转换为带下划线的（起始位置为start、结束位置为end），并返回该字符串
     * @param text 			待转换字符串
     * @param start 		起始位置
     * @param end 			结束位置
     * @return 返回转换后的字符串格式
     */
    public static SpannableString setUnderline(String text, int start, int end){
    	SpannableString spannableStr = new SpannableString(text);
		// Start is inclusive and end exclusive. EXCLUSIVE_EXCLUSIVE keeps text inserted later at
		// either edge from being underlined. Indices outside the text make setSpan throw
		// IndexOutOfBoundsException.
		spannableStr.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableStr;
    }
    
    /**
     * URL转码
     * @param par
     * @param encode
     * @return
     */
    public static String getURLCode(String par, String encode){
            // Returns null for null input or an unsupported charset name, so callers must check
            // for null. In UTF-8, "a b&c" becomes "a+b%26c".
            String revalue = null;
            if(par != null){
                    try {
                            revalue = URLEncoder.encode(par, encode);
                    } catch (UnsupportedEncodingException e) {
                    }
            }
            return revalue;
    }

    /**
     * Same as the two-argument version with the charset fixed to UTF-8.
     */
    public static String getURLCode(String url){
            String revalue = null;
            if(url != null){
                    try {
                            revalue = URLEncoder.encode(url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
            }
            return revalue;
    }
    /**
     * URL反转码
     * @param text
     * @param encode
     * @return
     */
    public static String getURLDecode(String text, String encode){
            // Reverses getURLCode, so "a+b%26c" becomes "a b&c". Malformed percent escapes raise
            // IllegalArgumentException, which is not caught here.
            String revalue = null;
            if(text != null){
                    try {
                            revalue = URLDecoder.decode(text, encode);
                    } catch (UnsupportedEncodingException e) {

                    }
            }
            return revalue;
    }

    /**
     * 验证URL的有效性
     * @param urlstr
     * @return
     */
    public static boolean verifyURL(String urlstr){
            boolean flag = false;
            if(urlstr != null){
                    try {
                            new URL(urlstr);
                            flag = true;
                    }catch(MalformedURLException e){

                    }
            }
            return flag;
    }
    
	/**
	 * 图片缩放，中心不变
	 * @param src 原始图片地址
	 * @param w  指定宽度
	 * @param h  指定高度
	 * @return
	 */
    public static String convertToScaledImgUrl(String src, int w, int h) {
    	if (src == null) {
    		return null;
    	}
    	StringBuilder url = new StringBuilder();
    	// Everything from the first "?" onward is dropped, so existing query parameters are
    	// replaced, not merged. For example, "a.jpg?x=1" with 200 and 100 becomes
    	// "a.jpg?imageView&thumbnail=200x100".
    	int slashIndex = src.indexOf("?");
    	String prefix = src;
    	if (slashIndex != -1) {
    		prefix = src.substring(0, slashIndex);
    	}
    	url.append(prefix).append("?imageView&thumbnail=").append(w).append("x").append(h);
    	return url.toString();
    }
    
    /**
	 * 图片缩放，中心不变
	 * @param src 原始图片地址
	 * @param pix 压缩后最长边的长像素
	 * @return
	 */
    public static String convertToScaledImgUrl(String src, int pix){
    	if (src == null) {
    		return null;
    	}
    	StringBuilder url = new StringBuilder();
    	int slashIndex = src.indexOf("?");
    	String prefix = src;
    	if (slashIndex != -1) {
    		prefix = src.substring(0, slashIndex);
    	}
    	// With pix = 300, "a.jpg?x=1" becomes "a.jpg?imageView&pixel=300".
    	url.append(prefix).append("?imageView&pixel=").append(pix);
    	return url.toString();
    }

    /**
	 * 图片裁剪，居中显示
	 * @param src原始图片地址
	 * @param w  指定宽度
	 * @param h  指定高度
	 * @return
	 */
	public static String convertToCropImgUrl(String src, int w, int h){
		if (src == null) {
    		return null;
    	}
	   	StringBuilder url = new StringBuilder();
		int slashIndex = src.indexOf("?");
	   	String prefix = src;
	   	if (slashIndex != -1) {
	   		prefix = src.substring(0, slashIndex);
	   	}
	   	// Puts "y" between width and height and adds "&axis=5", where the scaling variant uses
	   	// "x". For example, 200 and 100 give "a.jpg?imageView&thumbnail=200y100&axis=5".
	   	url.append(prefix).append("?imageView&").append("thumbnail=").append(w).append("y").append(h).append("&axis=5");
	   	return url.toString();
	}

    /**
   	 * 图片缩放，模糊化变换
   	 * @param src 原始图片地址
   	 * @param w  指定宽度
   	 * @param h  指定高度
	 * @param radius  模糊半径[1-50]
	 * @param sigma   默认与 radius 相同   标准差[0.01, 50]
   	 * @return
   	 */
    public static String convertToScaledBluredImgUrl(String src, int w, int h, int radius, int sigma) {
       	if (src == null) {
       		return null;
       	}
       	StringBuilder url = new StringBuilder();
       	int slashIndex = src.indexOf("?");
       	String prefix = src;
       	if (slashIndex != -1) {
       		prefix = src.substring(0, slashIndex);
       	}
       	// radius and sigma are appended unchecked. For example, 200, 100, 10, 10 give
       	// "a.jpg?imageView&thumbnail=200x100&blur=10x10".
       	url.append(prefix).append("?imageView&").append("thumbnail=").append(w).append("x").append(h).append("&").append("blur=").append(radius).append("x").append(sigma);
       	
       	return url.toString();
    }
    
    /**
     * 将dp转化为px
     * @param context
     * @param dpValue
     * @return
     */
    public static int converDpToPx(Context context, float dpValue) { 
  		float scale = context.getResources().getDisplayMetrics().density;
  		// Adding 0.5 before the int cast rounds positive results to the nearest integer. For
  		// example, 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5. Negative inputs are truncated
  		// toward zero instead.
  		return (int) (dpValue * scale + 0.5f);
  	}
  	
    /**
     * 将px转化为dp
     * @param context
     * @param pxValue
     * @return
     */
  	public static int converPxToDp(Context context, float pxValue) { 
  		float scale = context.getResources().getDisplayMetrics().density;
  		// For example, 100px at density 3 gives 33.33 + 0.5, which truncates to 33.
  		return (int) (pxValue / scale + 0.5f);
  	} 

    public static void share(Context context, NewsItem item) {
		// The news tips become the share text and img the picture; a null item throws
		// NullPointerException.
		share(context, item.title, item.tips, item.img, item.url);
    }
    
	/**
	 *	一键分享
	 */
	public static void share(Context context, String title, String text, String pic, String url) {
         // The SDK is initialised on every call, before the OnekeyShare is built.
         ShareSDK.initSDK(context);

         OnekeyShare oks = new OnekeyShare();
         // 关闭sso授权
         oks.disableSSOWhenAuthorize();

    	 oks.setUrl(url);
		 oks.setDialogMode();
        oks.setTitle(title);
        oks.setText(text);
        // All setters run before execute(), so CheckImageTask receives the picture together with
        // an already configured OnekeyShare. This method returns without waiting for the task.
        new CheckImageTask(pic, oks, context).execute();
	}

    /**
	 * 显示指定信息(带自定义显示时间)
	 * @param context
	 * @param tipInfo       提示信息
	 * @param showTime        显示时间
	 */
	public static void toast(Context context, String tipInfo, int showTime) {
		final GSToast toast = new GSToast(context, tipInfo, showTime);
		toast.show();
	}

	/** 显示提示信息 */
	public static void showTips(Context context, String tipInfo) {
		// Uses Toast.LENGTH_SHORT as the duration; the other overloads pass the caller's value
		// straight to GSToast.
		final GSToast toast = new GSToast(context, tipInfo, Toast.LENGTH_SHORT);
		toast.show();
	}

	   /** 显示提示信息 */
	public static void showTips(Context context, String tipInfo, int len) {
		final GSToast toast = new GSToast(context, tipInfo, len);
		toast.show();
	}

	/**
	 * 获取RC4的Key，生成后保存并复用
	 * @param context
	 * @return
	 */
	public static String getRC4Key(Context context) {
		// On the first call, 16 SecureRandom bytes are hex-encoded to 32 characters, passed
		// through MD5Utils.generateMD5 and stored under "rc4Key". Later calls return the stored
		// string, so logoutServer encrypts with the same key each time.
		AppDataHelper dataHelper = AppDataHelper.getInstance(context);
		String key = dataHelper.getString("rc4Key", null);
		if (key == null) {
			SecureRandom rand = new SecureRandom();
			byte[] seed = new byte[16];
			rand.nextBytes(seed);
			key = MD5Utils.generateMD5(bytesToHexString(seed));
			dataHelper.putString("rc4Key", key);
		}
		return key;
	}
	
	/***
	 * 获取屏幕的分辨率
	 * 形如1280x720表示宽为1280，高为720
	 * @param context
	 * @return
	 */
	public static String getScreenResolution(final Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		// Pixel size of the default display as currently rotated, so width and height swap between
		// portrait and landscape, for example "720x1280".
		wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
		final int W = mDisplayMetrics.widthPixels;
        final int H = mDisplayMetrics.heightPixels;
        return W + "x" + H;
	}
	
	/**
	 * 启动一个应用
	 * @param context
	 * @param pkgName 应用的包名
	 */
	public static void startGame(Context context, String pkgName) {
		PackageManager packageManager = context.getPackageManager();
		// Tries the package's launch intent first. If there is none, the package name is used as
		// an intent action and started only when some activity resolves it; otherwise nothing
		// happens.
		Intent intent = packageManager.getLaunchIntentForPackage(pkgName);
		if (intent != null) {
			context.startActivity(intent);
		} else {
			intent = new Intent();
			intent.setAction(pkgName);
			if (intent.resolveActivity(packageManager) != null) {
				context.startActivity(intent);
			}
		}
		
	}

	/** 获取当前用户昵称*/
	public static String getNickname(Context context) {
		String nickname = AppDataHelper.getInstance(context).getString("nickname", null);
		// The literal string "null" counts as missing. The fallback is the part of the stored
		// account before "@", so "player@mail" gives "player". Returns null when neither value is
		// stored.
		if (nickname == null || nickname.equals("null")) {
			String userAccount = AppDataHelper.getInstance(context).getString("account", null);
			if (userAccount != null) {
				nickname = userAccount.split("@")[0];
			}
		}
		return nickname;
	}
	
	/**
	 * @param map
	 *            -- key1:value1 key2:value2
	 * @return json
	 */
	public static String getJsonStr(Map<String, Object> map) {
		// A null map throws NullPointerException. A JSONException, such as for a NaN double, is
		// logged and the method returns null, which logoutServer treats as failure.
		JSONObject jsonObject = new JSONObject();
		String jsonStr = null;
		try {
			Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				jsonObject.put(key, value);
			}
			jsonStr = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonStr;
	}
	
	/** 
	 * 退出服务器客户端
	 * @param context
	 * @return
	 */
	public static boolean logoutServer(Context context) {
		// Builds {"account","token"} JSON, encrypts it with RC4Utils using getRC4Key, then
		// Base64-encodes and URL-encodes it as the data parameter, with sid appended as is.
		// Missing prefs default to empty strings.
		AppDataHelper mAppDataHelper = AppDataHelper.getInstance(context);
		
		String userId = mAppDataHelper.getString("account", "");
		String loginToken = mAppDataHelper.getString("loginToken", "");
		String rc4_key = Commons.getRC4Key(context);
		String sid = mAppDataHelper.getString("sid", "");
		String logoutUrl = mAppDataHelper.getString("logout_url", "http://service.example/i/logout");
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("account", userId);
		map.put("token", loginToken);
		String jsonStr = Commons.getJsonStr(map);
		if (jsonStr == null) {
			return false;
		}
		// String.getBytes() uses the platform default charset, which is UTF-8 on Android.
		byte[] ciphertext = RC4Utils.encryptData(jsonStr.getBytes(), rc4_key);
		String ret = Base64Utils.encode(ciphertext);
		if (ret == null) {
			return false;
		}
		// URL encoding is required because Base64 output can contain '+', '/' and '=', which would
		// otherwise be misread in the query string.
		ret = Commons.getURLCode(ret, "UTF-8");
		StringBuilder sb = new StringBuilder();
		sb.append(logoutUrl)
		  .append("?data=").append(ret)
		  .append("&sid=").append(sid);

		// Waits on HttpHelper.doHttpGet. A null or empty body counts as a failed logout.
		String result = HttpHelper.doHttpGet(sb.toString());
		if (result == null || result.isEmpty()) {
			return false;
		}
		try {
			JSONObject jObject = new JSONObject(result);
			// Returns true only when the response JSON has a true "status". A missing field or
			// unparsable body throws JSONException and falls through to false.
			return jObject.getBoolean("status");
		} catch (JSONException e) {
		}
		return false;
	}

	/**
	 * 获取app版本名字
	 * @param context
	 * @return
	 */
	public static String getAppVersionName(Context context) {
	    // Returns null when the package lookup fails; getAppVersionCode returns 0 in the same
	    // case.
	    String versionName = null;
	    try {
	        PackageManager pm = context.getPackageManager();
	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	        versionName = pi.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return versionName;
	}

	/**
	 * 获取app版本号
	 * @param context
	 * @return
	 */
	public static int getAppVersionCode(Context context) {
		int versionCode = 0;
		 try {
		 PackageManager pm = context.getPackageManager();
		 PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
		 versionCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 获取Assets中的图片，带缓存
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap getAssetsImageWithCache(Context context, String url) {
		Bitmap bitmap = null;
		if (context == null || url == null) {
			return bitmap;
		}
		// Requires the application context to be a GameServiceApplication, otherwise a
		// ClassCastException is thrown. The asset path serves as both the file to open and the
		// cache key.
		ImageLruCache imageCache = ((GameServiceApplication)context.getApplicationContext()).getImageCache();
		bitmap = imageCache.getBitmap(url);
		if (bitmap == null) {
			AssetManager assetManager = context.getAssets();
			try {
				InputStream is = assetManager.open(url);
				// Failed decodes give null and are not cached, so the next call tries the asset
				// again. IOException and OutOfMemoryError are only logged.
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				if (bitmap != null) {
					imageCache.putBitmap(url, bitmap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * 下载图片，带缓存
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap getNetworkImageWithCache(Context context, String url) {
		Bitmap bitmap = null;
		
		// A null or syntactically invalid URL returns null before the cache is touched.
		if (context == null || !verifyURL(url)) {
			return bitmap;
		}
		
		ImageLruCache imageCache = ((GameServiceApplication)context.getApplicationContext()).getImageCache();
		try {
			bitmap = imageCache.getBitmap(url);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (bitmap == null) {
			try {
				// The download runs on the calling thread. A successful result is cached under the
				// URL, so later calls for the same URL return from memory.
				bitmap = Commons.downloadImage(url);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				imageCache.putBitmap(url, bitmap);
			}
		}
		return bitmap;
	}
	
	/**
	 * 下载图片，不带缓存
	 * @param url
	 * @return
	 */
	public static Bitmap downloadImage(String url) {
		Bitmap bitmap = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		if (!verifyURL(url)) {
			return null;
		}
		try {
			// A new DefaultHttpClient is created for each call. The body is read fully into memory
			// in 128-byte chunks, and count is used only for the log line.
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			if (is != null) {
				baos = new ByteArrayOutputStream();
				byte[] buf = new byte[128];
				int ch = -1;
				int count = 0;
				while ((ch = is.read(buf)) != -1) {
					baos.write(buf, 0, ch);
					count += ch;
				}
				LogHelper.i("downloadImage", "" + count);
				byte[] data = baos.toByteArray();
				// decodeByteArray gives null for bytes that are not a decodable image. Together
				// with the caught exceptions, every failure path returns null.
				try {
					//解码字节数组
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					LogHelper.e("downloadImage", "下载图片出错:OutOfMemoryError");
				}
			}
		} catch (ClientProtocolException e) {
			LogHelper.e("downloadImage", "下载图片出错:ClientProtocolException" + e.getMessage());
		} catch (IOException e) {
			LogHelper.e("downloadImage", "下载图片出错:IOException" + e.getMessage());
		} catch (Exception e) {
			
		} finally {
			// Both streams are closed whichever path was taken, and each is checked for null
			// first.
			try {
				if (baos != null) {
					baos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				LogHelper.e("downloadImage", "下载图片出错:IOException");
			}
		}
		return bitmap;
	}

	/**
	 * 获取用户选择的游戏
	 * @param context
	 * @return
	 */
	public static GameItem getSelectedGameItem (Activity context){
		AppDataHelper appDataHelper = AppDataHelper.getInstance(context);
		GameItem gameItem = null;
		// -1 means no game has been chosen. Otherwise the application's game list is scanned for a
		// matching id, returning null if the list is null or has no match.
		int gameId = appDataHelper.getInt("select_game_id", -1);
		if (gameId == -1) {
			return null;
		}
		GameServiceApplication app = (GameServiceApplication)context.getApplicationContext();
		List<GameItem> gameList = app.getGameList();
		if (gameList != null) {
			Iterator<GameItem> iterator = gameList.iterator();
			while (iterator.hasNext()) {
				gameItem = iterator.next();
				if (gameItem.id == gameId) {
					return gameItem;
				}
			}
		}
		return null;
	}

	/**
	 * 设置用户头像，若地址无效或加载失败，使用默认头像
	 * @param context
	 */
	public static void setAvatar(Activity context, ImageView iv) {
		setAvatar(context, iv, R.drawable.avatar_default);
	}

	public static void setAvatar(Activity context, ImageView iv, int default_res) {
		String srcStr = AppDataHelper.getInstance(context).getString("avatar_url", "");
		LogHelper.d("update", srcStr);
		// A valid "avatar_url" is loaded asynchronously through Volley with the application's
		// request queue and image cache, with default_res used as both placeholder and error
		// image. An empty or invalid URL shows default_res at once.
		if (verifyURL(srcStr)) {
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv, default_res, default_res);
			ImageLoader imageLoader = new ImageLoader(((GameServiceApplication)context.getApplication()).getVolleyRequestQueue(), ((GameServiceApplication)context.getApplication()).getImageCache());
			imageLoader.get(srcStr, listener);
		} else {
			iv.setImageResource(default_res);
		}
	}

    /**
     * Values are passed as strings, as setParameter expects. The context is used only to find the
     * directory where dictation audio is saved.
     */
    public static void setSpeechParams(Context context, SpeechRecognizer recognizer) {
    	// 设置参数
		recognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");//设置语言
		recognizer.setParameter(SpeechConstant.ACCENT, "mandarin");//设置语言区域
		recognizer.setParameter(SpeechConstant.VAD_BOS, "4000");//设置最长前端静音时间
		recognizer.setParameter(SpeechConstant.VAD_EOS, "1000");//设置最长后端静音时间
		recognizer.setParameter(SpeechConstant.ASR_PTT,"0");//设置是否返回标点符号
		recognizer.setParameter(SpeechConstant.ASR_AUDIO_PATH, FileUtils.getXunFeiVoiceDir(context));//设置听写音频保存路径
    }

	/**
	 * Update-or-insert on the `common` table. queryCommon decides the branch: a non-null stored
	 * value leads to an update by key, otherwise a row is inserted with CONFLICT_IGNORE. The
	 * backticks quote the table name.
	 */
	public static void insertOrReplaceCommon(Context context, String key, String value) {
		String TAG = "commonDB";
		SQLiteDatabase db = DBHelper.getDatabase(context);
		String res = queryCommon(context, key);
		ContentValues cv = new ContentValues();
		cv.put("value", value);
		if (res != null) {
			db.update("`common`", cv, "key=?", new String[]{key});
			LogHelper.i(TAG, "update");
		} else {
			cv.put("key", key);
			db.insertWithOnConflict("`common`", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			LogHelper.i(TAG, "insert");
		}
	}

	public static void deleteCommon(Context context, String key) {
		SQLiteDatabase db = DBHelper.getDatabase(context);
		// Removes every row with this key; nothing happens if there is none.
		db.delete("`common`", "key=?", new String[]{key});
	}

	public static String queryCommon(Context context, String key) {
		String value = null;
		SQLiteDatabase db = DBHelper.getDatabase(context);
		// Only the first matching row is read, because of the break. The result is null when no
		// row matches, and the cursor is closed before returning.
		Cursor cursor = db.query("`common`", null, "key=?", new String[]{key}, null, null, null);
		while (cursor.moveToNext()) {
			value = cursor.getString(cursor.getColumnIndex("value"));
			break;
		}
		cursor.close();
		return value;
	}

	/**
	 * 获取字符串的MD5值
	 * 
	 * @param key
	 *            要获取MD5值的字符串
	 * @return 字符串MD5值
	 */
	public static String getMD5(String key) {
		// Gives the 32-character lowercase hex MD5 of key.getBytes(). If MD5 is unavailable, it
		// falls back to the decimal hashCode; a null key throws NullPointerException.
		String cacheKey;
		try {
			final MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(key.getBytes());
			cacheKey = bytesToHexString(mDigest.digest());
		} catch (NoSuchAlgorithmException e) {
			cacheKey = String.valueOf(key.hashCode());
		}
		return cacheKey;
	}
	
	/**
	 * 获取字符串MD5值的辅助函数
	 * 
	 * @param bytes
	 *            字节数组
	 * @return
	 */
	private static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF maps negative bytes to 0–255, and single digits are zero-padded.
			// For example, 0x0A gives "0a" and -1 gives "ff".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * 从assets中读取文件内容(utf-8)
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static String getFromAssets(Context context, String fileName){
		String result = "";
		try {
			InputStream in = context.getResources().getAssets().open(fileName);
			//获取文件的字节数
			int lenght = in.available();
			//创建byte数组
			byte[] buffer = new byte[lenght];
			//将文件中的数据读到byte数组中
			in.read(buffer);
			// Any exception leaves the initial empty string, so callers get "" rather than null
			// when the asset cannot be read.
			result = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	  /**
     * 从字符串中提取日期
     * 
     * @param regex  提取的格式
     * @param input  要提取的文字
     * @return
     */
    public static String matchDate(String regex, String input) {
        // The default pattern matches a four-digit year, one- or two-digit month and day, and
        // two-digit hour and minute. Only the first match is returned, or null; a null input
        // throws NullPointerException.
        String str = "\\d{4}-\\d{1,2}-\\d{1,2} \\d{2}:\\d{2}";
        if (regex != null) {
            str = regex;
        }
        Pattern pattern = Pattern.compile(str, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;
        }
    }
    
    public static String convertTime(String str) {
		if (str == null) {
			return "";
		}
		String plainStr = str.replace("&nbsp;", "");
    	String pattern = "yyyy-MM-dd HH:mm";
    	// When str contains no date, dateStr is null and sdf.parse throws. The catch below
    	// swallows this, so the &nbsp;-stripped text is returned unchanged.
    	String dateStr = Commons.matchDate(null, str); 
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		Date orgDate = null;
		try {
			orgDate = sdf.parse(dateStr);
		} catch (ParseException e) {
		} catch (Exception e) {
		}
		if (orgDate == null) {
			return plainStr;
		}
		Date curDate = new Date();

		Calendar curCalendar = Calendar.getInstance();
		Calendar orgCalendar = Calendar.getInstance();
		
		orgCalendar.setTime(orgDate);
		curCalendar.setTime(curDate);
		
		long orgMillSecond = orgDate.getTime();
		long curMillSecond = curDate.getTime();
		String timeString = dateStr; 

		if (orgCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR) && orgCalendar.get(Calendar.MONTH) == curCalendar.get(Calendar.MONTH)
				&& orgCalendar.get(Calendar.DAY_OF_MONTH) == curCalendar.get(Calendar.DAY_OF_MONTH)) {
			// On the same calendar day, hourDelta compares clock hours. For example, 10:50 to
			// 11:10 gives hourDelta 1, but the elapsed millis are under an hour, so the result is
			// "20分钟前". Within one clock hour, the minute difference is used, or "1分钟前" when it is
			// zero or negative.
			int hourDelta = curCalendar.get(Calendar.HOUR_OF_DAY) - orgCalendar.get(Calendar.HOUR_OF_DAY);
			if (hourDelta > 0) {
				if ((curMillSecond - orgMillSecond) / 3600000 > 0) {
					timeString = Integer.toString(hourDelta) + "小时前";
				} else {
					timeString = Long.toString((curMillSecond - orgMillSecond) / 60000) + "分钟前";
				}
			} else {
				int minDelta = curCalendar.get(Calendar.MINUTE) - orgCalendar.get(Calendar.MINUTE);
				if (minDelta > 0) {
					timeString = Integer.toString(minDelta) + "分钟前";
				} else {
					timeString = "1分钟前";
				}
			}
		} else {
			// For other days, only the text before the space is kept, exactly as matched, so the
			// date part keeps its original unpadded month and day.
			String[] str1 = timeString.split(" ");
			if (str1 != null && str1.length > 0) {
				timeString = str1[0];
			}
		}
		return timeString;
    }

    public static String getTime(String time) {
        SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Treats the string as whole seconds: "60" becomes 60000 ms. Non-numeric input throws
        // NumberFormatException. Formatting uses the default time zone.
        long lcc = Long.parseLong(time);
        lcc = lcc * 1000;
        String date =  format.format(lcc);
        return date;
    }

    public static String timeStampToDate(long timestamp) {
    	// Takes milliseconds directly, and unlike getTime it does not zero-pad month and day.
    	SimpleDateFormat format =  new SimpleDateFormat("yyyy-M-d HH:mm");
        String date =  format.format(timestamp);
        return date;
    }
    
    /**
     * 获取正则匹配的结果,返回ArrayList
     * 
     * @param content  需要提取的内容
     * @param regex  提取的正则
     * @param needindex  提取每一条中分组索引
     * @return  返回要提起的内容
     */
    public static ArrayList<String[]> getList(String content, String regex, int[] needindex) {
        // For each match, the requested groups are stored in needindex order. For example,
        // "(\\w+)=(\\d+)" on "a=1 b=2" with {2,1} gives [["1","a"],["2","b"]]. An optional group
        // that did not match yields null, and an index above the group count throws.
        Pattern r = Pattern.compile(regex, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        Matcher m = r.matcher(content);
        ArrayList<String[]> revalue = new ArrayList<String[]>();
        int strcont = needindex.length;
        while (m.find()) {
            String[] valus = new String[strcont];
            for (int i = 0; i < strcont; i++) {
                valus[i] = m.group(needindex[i]);
            }
            revalue.add(valus);
        }
        return revalue;
    }
    
    /**
	 * 转化为带万字符，不足一万显示实际值，超过一万显示X.XW，超过十万则显示XXW+，XX为整数。
	 *
	 * @param count
	 * @return
	 */
	public static String convertCount(int count) {
		String countStr = null;
		StringBuilder sb = new StringBuilder();
    	// The branches cover every int, so the result is never null. 9999 gives "9999". 12345
    	// gives 1 and 2, so "1.2W", and 19999 gives "1.9W" because the decimal is truncated, not
    	// rounded. 123456 gives "12W+". Negative counts take the first branch.
    	if (count < 10000) {
    		countStr = sb.append(count).toString();
    	} else if (count >= 10000 && count < 100000) {
    		int ic = (count / 10000);
    		int ic1 = (count % 10000) / 1000;
    		countStr = sb.append(ic).append(".").append(ic1).append("W").toString();
    	} else if (count >= 100000) {
    		int ic = (count / 10000);
    		countStr = sb.append(ic).append("W+").toString();
    	}
    	return countStr;
    }

	/**
	 * 取子字符串
	 * 
	 * @param str 原字符串
	 * @param start 开始分割的字符串
	 * @param end 结束分割的字符串
	 * @return 分割结果
	 */
	public static String getSubstring(String str, String start, String end) {
		String value = null;
		// The end marker is searched only after the start marker. For example, "a[ x ]b" with "["
		// and "]" gives "x". Adjacent markers give null rather than "", as does a missing marker.
		int p1 = str.indexOf(start);
		if (p1 == -1) {
			return value;
		}
		int p2 = str.indexOf(end, p1 + start.length());
		if (p2 == -1) {
			return value;
		}
		if (p1 + start.length() < p2) {
			value = str.substring(p1+start.length(), p2);
		}

		if (value != null) {
			value = value.trim();
		}
		return value;
	}
    
    /**
     * filterHtml 过滤HTML标签
     * @param str
     * @return
     */
	public static String filterHtml(String str) {
		//定义HTML标签的正则表达式
		String regxHtml="<([^>]*)>";
		// Removes each "<...>" span and keeps the text between, so "<b>hi</b>" gives "hi". A "<"
		// with no closing ">" stays, and entities are untouched. Replacing with "" avoids
		// appendReplacement's handling of '$'.
		Pattern pattern = Pattern.compile(regxHtml);
		Matcher matcher = pattern.matcher(str);
		StringBuffer sb = new StringBuffer();
		boolean result1 = matcher.find();
		while (result1) {
			matcher.appendReplacement(sb, "");
			result1 = matcher.find();
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	/** 替换全角字符为半角字符*/
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i< c.length; i++) {
			// 12288 is U+3000, the ideographic space, which becomes a normal space. Characters
			// from 65281 to 65374 are the full-width forms of ASCII 33–126, so subtracting 65248
			// maps, for example, '！' (65281) to '!' (33).
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}
	
	//过滤字符串中的中文括号字符
	public static String StringFilter(String str)   throws   PatternSyntaxException {
		// None of these characters is a regex metacharacter, so replaceAll acts literally. For
		// example, "【活动】『新』！" becomes "[活动]新!", and surrounding whitespace is trimmed.
		String new1 = str.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!");
		String regEx="[『』]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(new1);
		new1 = m.replaceAll("").trim();
	  return new1;   
	}

	/** 获取签名并绑定推送服务账号*/
	public static class BindPomeloTask extends AsyncTask<Context, Void, Void> {
		@Override
		protected Void doInBackground(final Context... params) {
			// Runs only while mBinded is false. The flag is set only inside the bind callback, so
			// any failure below leaves it false and a later execute() tries again.
			if (!mBinded) {
				final String udid = Commons.getUDID(params[0]);
				String product_domain = AppDataHelper.getInstance(params[0]).getString("pomelo_product_doamin", "");
				String product_key = AppDataHelper.getInstance(params[0]).getString("pomelo_product_key", "");
				
				final String requestString = AppDataHelper.getInstance(params[0]).getString("pomelo_signature_host", "") + "?uuid=" + udid;
				String result = HttpHelper.doHttpGet(requestString);
				try {
					// The response is expected to be a JSON array: element 0 carries "status", and
					// element 1 carries "signature", "nonce" and "expire_time". Any network,
					// parsing or shape problem ends up in the catch below and nothing is bound.
					JSONArray resultJsonArray = new JSONArray(result);
					JSONObject statusJsonObject = resultJsonArray.getJSONObject(0);
					if (statusJsonObject.getString("status").equals("succeed")) {
						JSONObject messageJsonObject = resultJsonArray.getJSONObject(1);
						// udid is passed to bindAccount twice, once right after the context and
						// once after product_key, along with the fetched signature, nonce and
						// expiry.
						final String signature = messageJsonObject.getString("signature");
						final String nonce = messageJsonObject.getString("nonce");
						final String expireTime = messageJsonObject.getString("expire_time");
						// 获取签名成功，绑定账号
						ServiceManager.getInstance().bindAccount(params[0], udid, product_domain, product_key, udid, signature, nonce,
								expireTime, true, null , new EventHandler() {
									@Override
									public void processEvent(Event event) {
										LogHelper.i("Tools", "" + event.getMsg());
										try {
											// optInt returns 0 when "code" is missing, so only an
											// explicit 200 marks the binding as done.
											if (event.getMsg().optInt("code") == 200) {
												mBinded = true;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
				
			}
			return null;
		}
		
	}
	
	/**
	 * Static, so it is shared by every BindPomeloTask and not persisted; it starts false again in
	 * each new process.
	 */
	public static boolean mBinded = false;
}
