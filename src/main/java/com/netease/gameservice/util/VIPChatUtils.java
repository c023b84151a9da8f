/*
 * Helpers for the VIP chat with a game manager. They turn server message JSON into
 * ChatMessageEntity list items, sort message text by its bracketed markup and build outgoing image
 * markup. Message content is RC4-encrypted and then Base64-encoded under a key derived from the
 * logged-in account, so received text must pass through decodeMessage before getMessageType can
 * classify it. The class also starts album and camera pickers with fixed request codes, copies
 * text to the clipboard, formats timestamps and stores the manager's status for each game and
 * manager pair.
 */
package com.netease.gameservice.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.netease.gameservice.model.ChatMessageEntity;
import com.netease.gameservice.ui.widget.GSToast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class VIPChatUtils {
	
	/**
	 * Content-type codes returned by getMessageType; null text gives 0, which is none of these.
	 */
	public static final int MESSAGE_CONTENT_TYPE_UNKNOWN = 1;

	public static final int MESSAGE_CONTENT_TYPE_TEXT = 2;
	
	public static final int MESSAGE_CONTENT_TYPE_EMOTION = 3;
	
	public static final int MESSAGE_CONTENT_TYPE_PICTURE = 4;
	
	/**
	 * Server message kinds: convertMessage turns NOL into a chat item and PEN into a typing item,
	 * and returns null for every other kind.
	 */
	public static final String MESSAGE_TYPE_STATUS = "STATUS";

	public static final String MESSAGE_TYPE_NOL = "NOL";

	public static final String MESSAGE_TYPE_PEN = "PEN";

	public static final String MESSAGE_TYPE_PEN_END = "PEN_END";

	public static final String EMOJI = "emoji"; // 内部表情

	public static final String IMG = "img"; // 内部图片

	public static final String VIDEO = "video"; // 内部视频暂不支持

	public static final String AUDIO = "audio"; // 内部音频暂不支持

	/**
	 * Returned by getResourceId when the text is not an emoji tag or the lookup throws. A name
	 * that matches no drawable gives 0 from getIdentifier instead.
	 */
	public static final int NO_SUCH_EMOTION = -1;
	
	/**
	 * Passed to startActivityForResult, so the calling Activity's onActivityResult can tell an
	 * album pick from a camera capture.
	 */
	public static final int REQUEST_CODE_PICK_IMAGE = 1;  
	
	public static final int REQUEST_CODE_CAPTURE_CAMEIA = 2;
	
	/**
	 * Current local time as MM-dd HH:mm:ss, with no year.
	 */
	public static String getDate() {
		final String TIME_FORMAT = "MM-dd HH:mm:ss";
		DateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA);
		String timeDistance = dateFormat.format(new Date());
		return timeDistance;
	}
	
	
	/**
	 * The same format for an epoch-millisecond time; returns null if formatting throws.
	 */
	public static String getDate(long millisecond) {
		final String TIME_FORMAT = "MM-dd HH:mm:ss";
		String timeDistance = null;
		try {
			DateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA);
			timeDistance = dateFormat.format(new Date(millisecond));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeDistance;
	}
	
	/**
	 * Local message key: epoch milliseconds, an underscore, then a random number from 0 to 9999.
	 * Two keys made in the same millisecond match with a chance of 1 in 10000.
	 */
	public static String generateKey() {
		Random rand = new Random();
		int rand_key = rand.nextInt(10000);
		long millis = System.currentTimeMillis();
		return millis  + "_" + rand_key;
	}
	
	public static ChatMessageEntity convertMessage(Context context, JSONObject data) {
		ChatMessageEntity message = null;
		if (data == null) {
			return null;
		}
		// The opt getters give 0 or "" for missing fields, so a message without a type matches
		// neither branch below and comes back null.
		int id = data.optInt("id");
		String text = data.optString("content");
		long time = data.optLong("time");
		//direction 为 0 表示接收的消息
		int direction = data.optInt("direction");
		String type = data.optString("type");
		String key = data.optString("key");
		String timeString = getDate(time);
		
		AppDataHelper helper = AppDataHelper.getInstance(context);
		String account = helper.getString("account", "");
		// Content arrives encrypted and must be decrypted with the account's chat key before it
		// can be classified.
		text = VIPChatUtils.decodeMessage(text, account);
		int messageType = getMessageType(text);
		
		// 列表项类型：1/2/3 发送的文字/表情/图片，4/5/6 接收的文字/表情/图片，7 正在输入
		if (type.equals(VIPChatUtils.MESSAGE_TYPE_NOL)) {
			// Received messages become item types 4, 5 or 6. An unknown bracketed tag becomes item
			// 4 with a fixed notice in place of its text.
			if (direction == 0) {
				if (messageType == VIPChatUtils.MESSAGE_CONTENT_TYPE_TEXT) {
					message = new ChatMessageEntity(id, 4, timeString, time, text, key);
				} else if(messageType == VIPChatUtils.MESSAGE_CONTENT_TYPE_EMOTION) {
					message = new ChatMessageEntity(id, 5, timeString, time, text, key);
					int resourceId = getResourceId(context, text);
					message.setResourceId(resourceId);
				} else if (messageType == VIPChatUtils.MESSAGE_CONTENT_TYPE_PICTURE) {
					message = new ChatMessageEntity(id, 6, timeString, time, text, key);
					String url = getInnerImageUrl(text);
					message.setUrl(url);
				} else if (messageType == VIPChatUtils.MESSAGE_CONTENT_TYPE_UNKNOWN) {
					String tip = "收到一条此版本不支持的消息";
					message = new ChatMessageEntity(id, 4, timeString, time, tip, key);
				} else {
					// Reached when messageType is 0, which happens when decodeMessage returned
					// null; the null text is kept as it is.
					message = new ChatMessageEntity(id, 4, timeString, time, text, key);
				}
			} else {
				// Any nonzero direction counts as sent: item types 1, 2 and 3, mirroring the
				// received branch.
				if (messageType == VIPChatUtils.MESSAGE_CONTENT_TYPE_TEXT) {
					message = new ChatMessageEntity(id, 1, timeString, time, text, key);
				} else if(messageType == VIPChatUtils.MESSAGE_CONTENT_TYPE_EMOTION) {
					message = new ChatMessageEntity(id, 2, timeString, time, text, key);
					int resourceId = getResourceId(context, text);
					message.setResourceId(resourceId);
				} else if (messageType == VIPChatUtils.MESSAGE_CONTENT_TYPE_PICTURE) {
					message = new ChatMessageEntity(id, 3, timeString, time, text, key);
					String url = getInnerImageUrl(text);
					message.setUrl(url);
				} else if (messageType == VIPChatUtils.MESSAGE_CONTENT_TYPE_UNKNOWN) {
					String tip = "收到一条此版本不支持的消息";
					message = new ChatMessageEntity(id, 1, timeString, time, tip, key);
				} else {
					message = new ChatMessageEntity(id, 1, timeString, time, text, key);
				}
			}
		} else if (type.equals(VIPChatUtils.MESSAGE_TYPE_PEN)) {
			message = new ChatMessageEntity(7);
		}
		return message;
	}
	
	/**
	 * Order matters: the emoji and img prefixes are tested before the generic bracket test. For
	 * example, "[emoji smile]" gives 3, "[img a.png]" gives 4, "[video x]" gives 1 and "hello"
	 * gives 2. Because only the prefix is matched, "[imgx]" also counts as a picture.
	 */
	public static int getMessageType(String text) {
		if (text == null)
			return 0;

		if (text.startsWith("[" + VIPChatUtils.EMOJI) && text.endsWith("]")) {
			return VIPChatUtils.MESSAGE_CONTENT_TYPE_EMOTION;
		} else if (text.startsWith("[" + VIPChatUtils.IMG) && text.endsWith("]")) {
			return VIPChatUtils.MESSAGE_CONTENT_TYPE_PICTURE;
		} else if (text.startsWith("[") && text.endsWith("]")) {
			return VIPChatUtils.MESSAGE_CONTENT_TYPE_UNKNOWN;
		} else {
			return VIPChatUtils.MESSAGE_CONTENT_TYPE_TEXT;
		}
	}
	
	// Get emotion resource id from content
	public static int getResourceId(Context context, String text) {
		if (text != null && getMessageType(text) == VIPChatUtils.MESSAGE_CONTENT_TYPE_EMOTION) {
			String emoFileName;
			try {
				// Takes the text from after the first space up to the closing bracket, so "[emoji
				// smile]" gives "smile", which is looked up as a drawable name. A tag with no
				// space gives the whole text minus its last character, such as "[emoji", which
				// normally matches nothing and yields 0.
				emoFileName = text.substring(text.indexOf(" ") + 1,
						text.length() - 1);
				return context.getResources().getIdentifier(emoFileName,
						"drawable", context.getPackageName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return VIPChatUtils.NO_SUCH_EMOTION;
	}
	
	
	/**
	 * Wraps a path in the markup that getMessageType and getInnerImageUrl recognise, so "/a/b.jpg"
	 * becomes "[img /a/b.jpg]".
	 */
	public static String getImageUrlToSend(String path) {
		if (path == null)
			return null;
		return "[" + VIPChatUtils.IMG + " " + path + "]";
	}
	
	
	public static String getInnerImageUrl(String text) {
		if (text != null && getMessageType(text) == VIPChatUtils.MESSAGE_CONTENT_TYPE_PICTURE) {
			// Same slicing as getResourceId: only the first space is the split point, so a path
			// that contains spaces is returned whole.
			String url = text.substring(text.indexOf(" ") + 1, text
					.length() - 1);
			return url;
		} else {
			return null;
		}
	}
	
	@SuppressLint("NewApi")
	public static void copyText(Context context, String text) {
		// ClipData needs API 11, so on older releases nothing is copied.
		if (Build.VERSION.SDK_INT >= 11) {
			ClipData clipData = ClipData.newPlainText("copy", text);
			ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
			clip.setPrimaryClip(clipData); 
		}
	}
	
	
	public static void pickByAlbum(Activity context) {
		Intent intent = new Intent(Intent.ACTION_PICK);   
		intent.setType("image/*");  
		try {
			context.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	public static void pickByCamera(Activity context) {
		String status= Environment.getExternalStorageState();
		// The capture is written to external storage, so the camera is launched only when that
		// storage is mounted; otherwise a toast asks for an SD card.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(FileUtils.getChatCameraImageFile());
			// Any earlier capture file is removed first, so a file found there afterwards comes
			// from this capture.
			if (file.exists()) {
				file.delete();
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)); 
			try {
				context.startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			GSToast mToast = new GSToast(context, "请确认已经插入SD卡", Toast.LENGTH_SHORT);
			mToast.show();
		}
		
	}
	
	/**
	 * The key is made from the selected game id and the bound manager id; a missing manager id
	 * appears as the text "null" in the key.
	 */
	public static void saveManagerStatus(Context context, String statusString) {
		AppDataHelper mAppDataHelper = AppDataHelper.getInstance(context);
		int gameId = mAppDataHelper.getInt("select_game_id", 0);
		String gmId = mAppDataHelper.getString("bind_gm_id", null);
		String key =  "gameid_kfid_" + gameId + "_" + gmId;
		Commons.insertOrReplaceCommon(context, key, statusString);
	}
	
	public static String getChatKey(String account) {
		String key = null;
		if (account == null || account.trim().length() == 0) {
			return key;
		}
		String ursString = account;
		int index = ursString.indexOf("@163.");
		if (index != -1) {
			ursString = ursString.substring(0, index);
		}
		ursString = ursString.trim().toLowerCase();
		key = Commons.getMD5(ursString + "CHAT_KEY_SALT_PLACEHOLDER").toLowerCase();
		return key;
	}
	
	public static String encodeMessage(String text, String account) {
		byte data[] = text.getBytes();
		String key = getChatKey(account);
		// RC4-encrypts under the account's chat key, then Base64-encodes so the result is text;
		// decodeMessage undoes these steps.
		byte resultByteArray[] = RC4Utils.encryptData(data, key);
		return Base64Utils.encode(resultByteArray);
	}
	
	public static String decodeMessage(String text, String account) {
		String decodeString = null;
		// Reverses encodeMessage: Base64-decode, RC4-decrypt with the same account key, then read
		// as UTF-8. Returns null if building the string throws.
		byte data[] = Base64Utils.decode(text);
		String key = getChatKey(account);
		byte resultByteArray[] = RC4Utils.decryptData(data, key);
		try {
			decodeString = new String(resultByteArray, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decodeString;
	}
}
