/*
 * Receives push-service callbacks and turns incoming payloads into stored messages and system
 * notifications. onBind saves the user and channel ids under "eqid". onMessage parses the payload
 * with getMessage, checks it with isMessageValid, writes it to the "my_message" table through
 * insertMessage, and on success marks messages unread and, if notifications are enabled, calls
 * addNotificaction. onMessage sets the mAppDataHelper and mMessageItem fields before
 * addNotificaction runs, and addNotificaction reads both.
 */
package com.netease.gameservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.netease.gameservice.R;
import com.netease.gameservice.model.MessageItem;
import com.netease.gameservice.ui.MyMessageActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;
import com.netease.gameservice.util.UpdateUtil;

import java.util.HashMap;
import java.util.List;

public class PushMessageReceiver extends FrontiaPushMessageReceiver {
	public static final String TAG = PushMessageReceiver.class.getSimpleName();
    public static final int MESSAGE_TYPE_TEXT = 0x00; //通知消息类型，文本型
    public static final int MESSAGE_TYPE_LINK = 0x01; //通知消息类型，链接型
    /**
     * Static, so it is shared by every receiver instance. It serves as both the PendingIntent
     * request code and the notification id, and is post-incremented after each notify: the first
     * notification uses -1, the next 0, and so on.
     */
    public static int notificationID = -1;
    /**
     * Filled by getMessage from the key=value pieces of a link message and read right after to
     * build the MessageItem.
     */
    private HashMap<String, String> mMessageHashMap = new HashMap<String, String>();
    private AppDataHelper mAppDataHelper;
    private MessageItem mMessageItem;

    @Override
    public void onBind(Context context, int errorCode, String appId,
            String userId, String channelId, String requestId) {
    	LogHelper.i(TAG, "appId = " + appId + " userId = " + userId+ " channelId = " + channelId );
        // The pair is stored only when both ids are non-null, as "userId,channelId" (e.g.
        // "u1,c9").
        if (!(userId == null) && !(channelId == null)) {
	    	mAppDataHelper = AppDataHelper.getInstance(context);
	        String eqid = userId + "," + channelId;
	    	mAppDataHelper.putString("eqid", eqid);
        }
    }
    @Override
    public void onMessage(Context context, String message,
            String customContentString) {
    	LogHelper.i(TAG, "message = " + message + " customContentString = " + customContentString);
    	// Fetched before parsing because addNotificaction later reads the sound and vibrate
    	// preferences through this field.
    	mAppDataHelper = AppDataHelper.getInstance(context);
    	// Null or empty payloads are ignored. Any exception from parsing, the database insert or
    	// the notification is caught and printed, so a bad message never escapes the callback.
    	if (!(message == null) && !message.isEmpty())
	    	try {
	    		mMessageItem = getMessage(message);
	    		if(isMessageValid(mMessageItem)){
	    			boolean insertSuccess = insertMessage(context, mMessageItem);
	    			// The unread flag and the notification depend on a stored row, so a message
	    			// that fails to insert is never shown.
	    			if(insertSuccess){
	    				mAppDataHelper.putBoolean("readMessage", false); //有新消息
	    				// "notify" defaults to true when the preference was never set.
	    				if(mAppDataHelper.getBoolean("notify", true))
	    				addNotificaction(context, message, mMessageItem);
	    			}
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			}
    }
    @Override
    public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {
    	LogHelper.i(TAG, "title = " + title + " description = " + description + " customContentString = " + customContentString);
    }

    // setTags() 的回调函数。
    @Override
    public void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
    	// Only successful tags are logged; errorCode and failTags are not examined.
    	for(String string : sucessTags)
    		LogHelper.i(TAG, "set:" + string);
    }

    // listTags() 的回调函数。
    @Override
    public void onListTags(Context context, int errorCode,
            List<String> tags, String requestId) {
    }
    
    // delTags() 的回调函数。
    @Override
    public void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
    	for(String string : sucessTags)
    		LogHelper.i(TAG, "delete:" + string);
    }

    // Push SDK主动与服务器断开取消绑定时的回调。
    @Override
	public void onUnbind(Context context, int errorCode, String requestId) {
	}
    
    private MessageItem getMessage(String message){
		MessageItem msgItem;
    	// A payload lacking either "title=" or "url=" becomes a text message whose whole body is
    	// the brief. Otherwise the payload is split on ';' and each piece at its first '=':
    	// "title=Hi;digest=a=b;url=u" gives title "Hi", digest "a=b", url "u". Pieces with no '='
    	// are skipped.
    	if(!message.contains("title=") || !message.contains("url=")){
    		msgItem = new MessageItem("", message, "", "", UpdateUtil.getStringDate(), MESSAGE_TYPE_TEXT);
    	}else{
			 String [] keyValues = message.split(";");
		        for(String keyValue : keyValues ){
		        	int pivot = keyValue.indexOf("=");
		        	 if(pivot >= 0){
		        		 String key = keyValue.substring(0, pivot);
		        		 String value = keyValue.substring(pivot + 1);
		        		 mMessageHashMap.put(key, value);
		        	 }
		        }
    		// Absent keys yield null from the map, which isMessageValid then rejects for title and
    		// digest. The time stamp is taken at receipt from UpdateUtil.getStringDate().
    		msgItem = new MessageItem(mMessageHashMap.get("title"), mMessageHashMap.get("digest"),
    				 mMessageHashMap.get("img_url"), mMessageHashMap.get("url"), UpdateUtil.getStringDate(), MESSAGE_TYPE_LINK);
    	}
    	return msgItem;
    }
    
    /**
     * A null item is invalid. Text messages need only a non-empty brief. Link messages need a
     * non-empty title and brief, and both imgUrl and url must pass Tools.verifyURL.
     */
    public static boolean isMessageValid(MessageItem msgItem){
    	boolean isValid = true;
    	if(msgItem == null)
    		isValid = false;
    	else if(msgItem.type == MESSAGE_TYPE_TEXT){
    		if(msgItem.brief == null || msgItem.brief.isEmpty())
    			isValid = false;
    	}else{
    		if(msgItem.title == null || msgItem.title.isEmpty())
    			isValid = false;
    		else if(msgItem.brief == null || msgItem.brief.isEmpty())
    			isValid = false;
    		else if(!Tools.verifyURL(msgItem.imgUrl))
    			isValid = false;
    		else if(!Tools.verifyURL(msgItem.url))
    			isValid = false;
    	}
    	return isValid;
    }

	/**
	 * Maps the item onto the my_message columns, with brief stored as "digest" and read starting
	 * at 0. SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
	 * success.
	 */
	public boolean insertMessage(Context context, MessageItem messageItem){
		ContentValues cv = new ContentValues();
		cv.put("title", messageItem.title);
		cv.put("digest", messageItem.brief);
		cv.put("ptime", messageItem.ptime);
		cv.put("img_url", messageItem.imgUrl);
		cv.put("url", messageItem.url);
		cv.put("read", 0);
		cv.put("type", messageItem.type);
		long rowId = DBHelper.getDatabase(context).insert("my_message", null, cv);
		return rowId > 0;
	}

    
    /**
     * The type and ticker title come from the mMessageItem field, and the brief and content title
     * from the messageItem argument. onMessage passes the same object for both.
     */
    private void addNotificaction(Context context, String message, MessageItem messageItem) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        try {
	        // 通知图标
	        Notification notification = new Notification();
	        notification.icon = R.drawable.icon_push;
	        // Text messages use the message_title string resource as ticker; link messages use
	        // their own title.
	        if (mMessageItem.type == MESSAGE_TYPE_TEXT) { // 通知文字描述
	            notification.tickerText = context.getResources().getString(
	                    R.string.message_title);
	        } else {
	            notification.tickerText = mMessageItem.title;
	        }
	        notification.flags = Notification.FLAG_AUTO_CANCEL; // 自动取消
	        notification.audioStreamType = 0;
	        //如果设置了声音 震动添加振动
	        if(mAppDataHelper.getBoolean("sound", true) && mAppDataHelper.getBoolean("vibrate", true))
	        	notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
	        else if(!mAppDataHelper.getBoolean("sound", true) && mAppDataHelper.getBoolean("vibrate", true))
	        	notification.defaults = Notification.DEFAULT_VIBRATE;
	        else if(mAppDataHelper.getBoolean("sound", true) && !mAppDataHelper.getBoolean("vibrate", true))
	        	notification.defaults = Notification.DEFAULT_SOUND;
	        	
	        Intent intent = new Intent();
	        intent.putExtra("data", message);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Until "isStarted" is true, a tap opens StartActivity instead of MyMessageActivity.
			// The raw payload travels as the "data" extra either way.
			if(!mAppDataHelper.getBoolean("isStarted", false))
				intent.setClass(context, StartActivity.class);
			else
				intent.setClass(context, MyMessageActivity.class);
			// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
			// request code; FLAG_ONE_SHOT lets it fire only once.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
						notificationID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT );
	        // "<br>" markers in the brief become line breaks in the notification text.
	        String briefString = messageItem.brief.replaceAll("<br>", "\n");
	        // 设置通知内容的标题和内容
	        if (mMessageItem.type == MESSAGE_TYPE_TEXT) {
	            // recoverBuilder rebuilds a builder from the notification prepared above, so its
	            // icon, ticker, flags and defaults carry over while title, text and tap intent are
	            // added.
	            notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle("消息通知").setContentText(briefString).setContentIntent(pendingIntent).build();
	        } else {
	            notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(messageItem.title).setContentText(briefString).setContentIntent(pendingIntent).build();
	        }
	        notificationManager.notify(notificationID++, notification);
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
}
