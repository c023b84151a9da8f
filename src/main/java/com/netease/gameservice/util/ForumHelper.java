/*
 * Static helpers for a forum client. They turn post times into short Chinese labels for display,
 * open the camera and upload compressed images through the WanAccelerator client, and show images
 * from the application-wide LRU cache with a background download when the cache misses. They also
 * clean up small HTML-like strings and store credit titles, post read flags and recently visited
 * game ids in SQLite and AppDataHelper. convertChatTimeStamp turns a numeric stamp into the same
 * "yyyy-M-d HH:mm" text that convertChatTime parses, and both build the final label through
 * timeFormat. setImageWithUrl starts GetImageTask only on a cache miss, and the task writes each
 * downloaded bitmap back into that same cache.
 */
package com.netease.gameservice.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.widget.EditText;
import android.widget.ImageView;

import com.netease.cloud.nos.android.core.CallRet;
import com.netease.cloud.nos.android.core.Callback;
import com.netease.cloud.nos.android.core.WanAccelerator;
import com.netease.cloud.nos.android.core.WanNOSObject;
import com.netease.cloud.nos.android.exception.InvalidParameterException;
import com.netease.cloud.nos.android.utils.Util;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.ui.activity.ForumUserDetailActivity;
import com.netease.gameservice.ui.widget.GSToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every helper method is static and the class holds no mutable static state; only the nested
 * GetImageTask keeps per-instance fields.
 */
public class ForumHelper {

    /** intent from flag */
    public static final String FROM_INTENT_FLAG = "from";
    public static final int FROM_TYPE_CHAT = 1;

    /** default avatar flag */
    public static final String DEFAULT_FORUM_AVATAR_KEY = "default_forum_avatar_key_in_cache";

    /** camera request code */
    public static final int REQUEST_CODE_CAPTURE_CAMEIA = 0;


    /**
     * 根据发表时间生成显示用的时间
     * @param postTime
     * @return
     */
    public static String convertChatTime(String postTime) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // pattern reads text such as "2014-11-25 09:30".
        SimpleDateFormat formartter_s = new SimpleDateFormat("yyyy-M-d HH:mm",Locale.CHINA);
        String result_str = null;

        try {
            // Text that does not match the pattern throws ParseException, which is caught below,
            // and the method then returns null.
            Date dataTime = formartter_s.parse(postTime);
            Date curDateTime = new Date();
            Calendar dataCalendar = Calendar.getInstance();
            Calendar curCalendar = Calendar.getInstance();
            dataCalendar.setTime(dataTime);//发表时间
            curCalendar.setTime(curDateTime);//当前时间

            // The post falls on the same calendar day as now, so the label gets no day prefix,
            // only the period of day and the time.
            if ((dataCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR))
            && (dataCalendar.get(Calendar.MONTH) == curCalendar.get(Calendar.MONTH))
            && (dataCalendar.get(Calendar.DAY_OF_MONTH) == curCalendar.get(Calendar.DAY_OF_MONTH))) {
                result_str = timeFormat(dataCalendar.get(Calendar.HOUR_OF_DAY),postTime, "");
            } else if ((dataCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR))
            && (curCalendar.get(Calendar.DAY_OF_YEAR) - dataCalendar.get(Calendar.DAY_OF_YEAR) == 1)){
                // This case is chosen when the year is the same and the day-of-year is exactly one
                // less than today, e.g. post on day 100 and now on day 101.
                result_str = timeFormat(dataCalendar.get(Calendar.HOUR_OF_DAY),postTime,"昨天 ");
            } else if ((dataCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR))
            && (dataCalendar.get(Calendar.WEEK_OF_YEAR) == curCalendar.get(Calendar.WEEK_OF_YEAR))){//如果发表时间和当前时间都在一个星期内
                // Same year and same WEEK_OF_YEAR. Both Calendars come from
                // Calendar.getInstance(), so week boundaries follow the default locale's first day
                // of week. The DAY_OF_WEEK constants run from 1 = Sunday to 7 = Saturday, which
                // the chain below maps to weekday labels.
                String week_of_day = "";
                int dataOfWeek = dataCalendar.get(Calendar.DAY_OF_WEEK);
                if (dataOfWeek == 2){
                    week_of_day = "周一 ";
                }else if (dataOfWeek == 3){
                    week_of_day = "周二 ";
                } else if (dataOfWeek == 4){
                    week_of_day = "周三 ";
                }  else if (dataOfWeek == 5){
                    week_of_day = "周四 ";
                } else if (dataOfWeek == 6){
                    week_of_day = "周五 ";
                } else if (dataOfWeek == 7){
                    week_of_day = "周六 ";
                } else if (dataOfWeek == 1){
                    week_of_day = "周日 ";
                }
                result_str = timeFormat(dataCalendar.get(Calendar.HOUR_OF_DAY), postTime, week_of_day);
            }else {
                // Older posts get a month-day prefix cut from the text between index 5 and the
                // first space. For "2014-11-25 09:30", index is 10 and substring(5, 10) gives
                // "11-25". The year is dropped. If the space is at index 5 or earlier, result_str
                // stays null.
                int index = postTime.indexOf(" ");
                if (index > 5 && postTime.length() > 5) {//例如：11-25,5个字符
                    String date = postTime.substring(5, index);
                    result_str = timeFormat(dataCalendar.get(Calendar.HOUR_OF_DAY), postTime, date + " ");
                }
            }

            return result_str;
        } catch (ParseException ignore) {
        } catch (Exception e) {
        }
        // Reached only after a caught exception. Nothing assigns result_str before it could throw,
        // so this returns null.
        return result_str;
    }
    /**
     * 根据发表时间戳生成显示用的时间
     * @param timeStamp
     * @return
     */
    public static String convertChatTimeStamp(String timeStamp) {
        // A null or empty stamp returns null before any formatting.
        if(timeStamp == null || timeStamp.isEmpty())
            return null;

        SimpleDateFormat formartter_s = new SimpleDateFormat("yyyy-M-d HH:mm",Locale.CHINA);
        String result_str = null;

        try {
            // A 10-digit stamp is taken as seconds and padded to milliseconds, e.g. "1416880200"
            // becomes "1416880200000". Stamps of any other length are used as milliseconds
            // unchanged.
            if(timeStamp.length() == 10)
                timeStamp = timeStamp + "000";
            // Long.valueOf throws NumberFormatException on non-digit input; the generic catch
            // below handles it and the method returns null. format(Object) accepts the Long as
            // epoch milliseconds.
            String postTime = formartter_s.format(Long.valueOf(timeStamp));
            // Formatting and then parsing back drops the seconds. It also yields a postTime string
            // of the same shape that convertChatTime uses, which the same-day, yesterday,
            // same-week and month-day branches below and timeFormat then handle in the same way.
            Date dataTime = formartter_s.parse(postTime);
            Date curDateTime = new Date();
            Calendar dataCalendar = Calendar.getInstance();
            Calendar curCalendar = Calendar.getInstance();
            dataCalendar.setTime(dataTime);//发表时间
            curCalendar.setTime(curDateTime);//当前时间

            if ((dataCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR))
            && (dataCalendar.get(Calendar.MONTH) == curCalendar.get(Calendar.MONTH))
            && (dataCalendar.get(Calendar.DAY_OF_MONTH) == curCalendar.get(Calendar.DAY_OF_MONTH))) {
                result_str = timeFormat(dataCalendar.get(Calendar.HOUR_OF_DAY),postTime, "");
            } else if ((dataCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR))
            && (curCalendar.get(Calendar.DAY_OF_YEAR) - dataCalendar.get(Calendar.DAY_OF_YEAR) == 1)){
                result_str = timeFormat(dataCalendar.get(Calendar.HOUR_OF_DAY),postTime,"昨天 ");
            } else if ((dataCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR))
            && (dataCalendar.get(Calendar.WEEK_OF_YEAR) == curCalendar.get(Calendar.WEEK_OF_YEAR))){//如果发表时间和当前时间都在一个星期内
                String week_of_day = "";
                int dataOfWeek = dataCalendar.get(Calendar.DAY_OF_WEEK);
                if (dataOfWeek == 2){
                    week_of_day = "周一 ";
                }else if (dataOfWeek == 3){
                    week_of_day = "周二 ";
                } else if (dataOfWeek == 4){
                    week_of_day = "周三 ";
                }  else if (dataOfWeek == 5){
                    week_of_day = "周四 ";
                } else if (dataOfWeek == 6){
                    week_of_day = "周五 ";
                } else if (dataOfWeek == 7){
                    week_of_day = "周六 ";
                } else if (dataOfWeek == 1){
                    week_of_day = "周日 ";
                }
                result_str = timeFormat(dataCalendar.get(Calendar.HOUR_OF_DAY), postTime, week_of_day);
            }else {
                int index = postTime.indexOf(" ");
                if (index > 5 && postTime.length() > 5) {//例如：11-25,5个字符
                    String date = postTime.substring(5, index);
                    result_str = timeFormat(dataCalendar.get(Calendar.HOUR_OF_DAY), postTime, date + " ");
                }
            }

            return result_str;
        } catch (ParseException e) {

        } catch (Exception e) {
        }

        return result_str;
    }

    /**
     * 时间格式化
     */
    public static String timeFormat(int hours,String postTime, String day){

        // Everything after the first space is kept, i.e. the "HH:mm" part. With no space, indexOf
        // gives -1 and substring(0) keeps the whole string.
        int index = postTime.indexOf(" ");
        String result_str = postTime.substring(index + 1);
        // The hour buckets are 0–5, 6–11, exactly 12, 13–17 and 18–23. Trace: hours 14, postTime
        // "2014-11-25 14:05", day "昨天 " gives "昨天 下午14:05". An hour outside 0–23 returns the bare
        // time with no day prefix.
        if (0 <= hours && hours < 6){
            result_str = day + "凌晨" + result_str;
        } else if (6 <= hours && hours < 12){
            result_str = day + "早上" + result_str;
        } else if (12<= hours && hours < 13){
            result_str = day + "中午" + result_str;
        } else if (13 <= hours && hours < 18){
            result_str = day + "下午" + result_str;
        } else if (18 <= hours && hours < 24){
            result_str = day + " 晚上" + result_str;
        }


        return result_str;
    }
    /**
     * pickByCamera
     * @param context
     */
    public static void pickByCamera(Activity context, String fileName) {
        // The capture is launched only when external storage is mounted; otherwise a toast is
        // shown and no activity starts.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Any file left at the target name is deleted first, so a file found there after the
            // result comes back was written by this capture.
            File file = new File(FileUtils.getForumCameraImageFileWithName(fileName));
            if(file.exists())
                file.delete();
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(file));
            try {
                // startActivityForResult can throw, for example when no app handles
                // ACTION_IMAGE_CAPTURE. The exception is only printed, so the caller gets no
                // result callback.
                context.startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            GSToast toast = new GSToast(context, "请确认已经插入SD卡",
                    0);
            toast.show();
        }
    }

    /**
     * 消息图片后添加src
     * @param text
     * @param urls
     * @return
     */
    public static String appendImageUrl(String text, List<String> urls){
        // If either argument is null, the result is null. An empty list returns the text
        // unchanged.
        if (text == null || urls == null){
            text = null;
            return text;
        }
        // Each URL goes on its own line wrapped in [img] tags: "hi" with ["a", "b"] becomes
        // "hi\n[img]a[/img]\n[img]b[/img]".
        for (String url : urls){
            text = text + "\n[img]"+url+"[/img]";
        }
        return text;
    }

    /**
     * doUpload
     * @param context
     * @param path
     * @param token
     * @param bucketName
     * @param objectName
     * @param retry
     */
    public static void doUpload(final Context context, final String path, final String token, final String bucketName, final String objectName, final boolean retry) {
        // The compressed copy that FileUtils makes from path is uploaded, not the file at path
        // itself.
        final String compressPath = FileUtils.getCompressedPath(context, path);
        final File file = new File(compressPath);
        // The callbacks and the retry capture only the application context, so a pending upload
        // does not hold an activity.
        final Context applicationContext = context.getApplicationContext();
        WanNOSObject object = new WanNOSObject();
        object.setUploadToken(token);
        object.setNosBucketName(bucketName);
        object.setNosObjectName(objectName);

        // The content type comes from a substring match on the file name. Names with none of these
        // extensions leave the content type unset.
        if (file.getName().contains(".jpg") || file.getName().contains(".jpeg")){
            object.setContentType("image/jpeg");
        }else if(file.getName().contains(".png")){
            object.setContentType("image/png");
        }

        String save_key = null;
        // If Util.getData holds a non-empty value under the file's absolute path, that value is
        // passed to putFileByHttp as save_key; otherwise null is passed.
        if (Util.getData(applicationContext, file.getAbsolutePath()) != null && !Util.getData(applicationContext, file.getAbsolutePath()).equals("")) {
            save_key = Util.getData(applicationContext, file.getAbsolutePath());
        }
        try {

            WanAccelerator.putFileByHttp(applicationContext, file, file.getAbsoluteFile(), save_key, object, new Callback() {

                @Override
                public void onSuccess(CallRet ret) {
                    // After success, the original path is deleted only when it contains the forum
                    // camera image directory, so gallery images the user picked are left in place.
                    if (path.contains(FileUtils.getForumCameraImageFile())){
                        FileUtils.delete(path);
                    }
                }

                @Override
                public void onFailure(CallRet ret) {
                    // Failure and cancel both retry once by calling doUpload with retry false. The
                    // retry passes compressPath as its source, so that call compresses the already
                    // compressed file, and its success check tests compressPath rather than the
                    // first path.
                    if (retry) {
                        doUpload(applicationContext, compressPath, token, bucketName, objectName, false);
                    }
                }

                @Override
                public void onUploadContextCreate(Object o, String s, String s2) {

                }

                @Override
                public void onProcess(Object arg1, long arg2, long arg3) {
                }

                @Override
                public void onCanceled(CallRet arg0) {
                    if (retry) {
                        doUpload(applicationContext, compressPath, token, bucketName, objectName, false);
                    }
                }

            });
        } catch (InvalidParameterException e) {
            // An InvalidParameterException from putFileByHttp is only printed; no callback runs
            // and no retry is made.
            e.printStackTrace();
        }
    }

    /**
     * 显示图片，未缓存时先显示默认头像
     * @param imageView
     * @param url
     */
    public static void setImageWithUrl(Context context, ImageView imageView, String url, int defaultAvatarId) {

        // The application context must be a GameServiceApplication, because the shared cache is
        // taken from it. On a cache hit the bitmap is set directly and no task starts.
        ImageLruCache imageLruCache = ((GameServiceApplication)context.getApplicationContext()).getImageCache();
        Bitmap bitmap = imageLruCache.getBitmap(url);
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
        }
        else
        {
            // 加载默认头像
            bitmap = imageLruCache.getBitmap(DEFAULT_FORUM_AVATAR_KEY);
            // On a miss, the default avatar is decoded from the resource only if the cache lacks
            // it. OutOfMemoryError is caught, which leaves bitmap null and the view unchanged
            // until the download finishes.
            if (bitmap == null)
            {
                try {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), defaultAvatarId);
                    imageLruCache.putBitmap(DEFAULT_FORUM_AVATAR_KEY, bitmap);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            if (bitmap != null)
            {
                imageView.setImageBitmap(bitmap);
            }

            // 加载远程头像
            new GetImageTask(url, imageView, imageLruCache).execute();
        }
    }

    /**
     * 下载图片
     * @param context
     * @param imageView
     * @param url
     * @param onImageLoadingListener
     */
    public static void setImageWithUrl(Context context, ImageView imageView, String url, OnImageLoadingListener onImageLoadingListener) {

        // The listener may be null. On a cache hit onLoadingComplete runs at once on the caller's
        // thread. On a miss onLoadingStarted runs before the download task starts.
        ImageLruCache imageLruCache = ((GameServiceApplication)context.getApplicationContext()).getImageCache();
        Bitmap bitmap = imageLruCache.getBitmap(url);
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
            if (onImageLoadingListener != null)
                onImageLoadingListener.onLoadingComplete(imageView, url, bitmap);
        }
        else
        {
            if (onImageLoadingListener != null)
                onImageLoadingListener.onLoadingStarted(imageView, url);

            // 加载远程图片
            new GetImageTask(url, imageView, imageLruCache, onImageLoadingListener).execute();
        }
    }

    /**
     * GetImageTask
     */
    public static class GetImageTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * The view and cache are held weakly, so a pending download does not keep them alive. The
         * listener is held strongly until the task ends.
         */
        String mUrl;
        WeakReference<ImageView> mImageViewReference;
        WeakReference<ImageLruCache> mImageLruCacheReference;
        OnImageLoadingListener mOnImageLoadingListener;

        public GetImageTask(String url, ImageView imageView, ImageLruCache imageLruCache) {
            // new String(url) throws NullPointerException for a null url, so a null URL fails
            // here, before any task runs.
            mUrl = new String(url);
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mImageLruCacheReference = new WeakReference<ImageLruCache>(imageLruCache);
        }

        public GetImageTask(String url, ImageView imageView, ImageLruCache imageLruCache, OnImageLoadingListener onImageLoadingListener) {
            mUrl = new String(url);
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mImageLruCacheReference = new WeakReference<ImageLruCache>(imageLruCache);
            mOnImageLoadingListener = onImageLoadingListener;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs on the AsyncTask background thread. onPostExecute treats a null return as a
            // failed download.
            return Commons.downloadImage(mUrl);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // On failure nothing is cached, and onLoadingFailed runs only if a listener exists and
            // the view has not been collected.
            if (result == null) {
                if (mOnImageLoadingListener != null && mImageViewReference.get() != null)
                    mOnImageLoadingListener.onLoadingFailed(mImageViewReference.get(), mUrl, "加载图片出错");
                return;
            }
            // onPostExecute runs on the main thread, so the view can be updated here. Both the
            // bitmap update and onLoadingComplete are skipped if the view has been collected.
            if (mImageViewReference.get() != null) {
                mImageViewReference.get().setImageBitmap(result);

                if (mOnImageLoadingListener != null)
                    mOnImageLoadingListener.onLoadingComplete(mImageViewReference.get(),
                            mUrl, result);
            }

            // The result is cached even when the view is gone, so a later setImageWithUrl call
            // with this URL hits the cache.
            if (mImageLruCacheReference.get() != null)
                mImageLruCacheReference.get().putBitmap(mUrl, result);
        }

    }

    /**
     * goToUserCenter
     */
    public static void goToUserCenter(Activity activity, int userId, String userName)
    {
        Intent intent = new Intent(activity, ForumUserDetailActivity.class);
        // ForumUserDetailActivity reads these extras; type is always 2 here.
        intent.putExtra("type", 2);
        intent.putExtra("uid", userId);
        intent.putExtra("username", userName);
        activity.startActivity(intent);
    }

    /**
     * 获得时间
     * @param date
     * @return
     */
    public static String getTime(String date){
        // When the text contains "span", the value between the first `="` and the first `">` is
        // returned. For `<span title="X">Y</span>` this gives "X". If either marker is missing,
        // the input is returned unchanged.
        String value = date;
        if(date.contains("span")){
            int i = date.indexOf("=\"");
            int n = date.indexOf("\">");
            if(i>=0&&n>=0){
                value = date.substring(i+2, n);
            }
        }
        return value;
    }

    /**
     * 获得用户组
     * @param groupTitle
     * @return
     */
    public static String getGroupTitle(String groupTitle){
        String value = groupTitle;
        if(groupTitle.contains("font")){
            // The text is cut between the first `">` and the first `</`, and any `<b>` is then
            // removed. `<font color="red"><b>Admin</font>` becomes "<b>Admin" and then "Admin".
            int i = groupTitle.indexOf("\">");
            int n = groupTitle.indexOf("</");
            if(i>=0&&n>=0){
                value = groupTitle.substring(i+2, n);
            }
        }
        if(value.contains("<b>")){
            value = value.replace("<b>", "");
        }

        return value;
    }
    /**
     * 将带<和>的内容以html形式显示
     * @param text
     * @return
     */
    public static String convertToHtml(String text){
        if (text == null)
            return text;

        // Only angle brackets are escaped; ampersands and quotes pass through, and null is
        // returned as is.
        text = text.replace("<", "&lt;").replace(">", "&gt;");
        return text;
    }

    /**
     * 删除表情符号
     * @param editText
     */
    public static void deleteEmotionInEditText(EditText editText){
        Editable editable = editText.getText();
        int selectionStart = editText.getSelectionStart();
        // Removes the single character just before the cursor. At position 0 there is nothing
        // before the cursor, so nothing is deleted.
        if (selectionStart != 0){
            editable.delete(selectionStart - 1, selectionStart);
        }
    }

    public static String queryCredits(Context context, String key)
    {
        String credits = null;
        // A null key returns null without opening the database.
        if (key == null){
            return null;
        }
        SQLiteDatabase db = DBHelper.getDatabase(context);
        // The method returns the credit_titles value of the first row that matches the key, or
        // null when no row matches; the cursor is closed before returning.
        Cursor cursor = db.query("`forum_credit_title_table`", null, "key=?", new String[]{key}, null, null, null);

        if (cursor.moveToNext())
        {
            credits = cursor.getString(cursor.getColumnIndex("credit_titles"));

        }

        cursor.close();
        return credits;
    }

    public static void saveCredits(Context context, String key, String credits)
    {
        LogHelper.i("DDD", credits + "  " + context.getClass());
        // Looks up the key first: if a non-null value is found, the row is updated; otherwise a
        // row is inserted with CONFLICT_IGNORE, so any constraint violation skips the insert
        // without an error.
        String exitCredits = queryCredits(context, key);
        SQLiteDatabase db = DBHelper.getDatabase(context);
        ContentValues cv = new ContentValues();
        cv.put("credit_titles", credits);
        if(exitCredits != null){
            db.update("`forum_credit_title_table`", cv, "key=?", new String[]{key});
        }else{
            cv.put("key", key);
            db.insertWithOnConflict("`forum_credit_title_table`", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public static int getGameId(Context context)
    {
        // Returns 0 when no id was stored; getGameFId does the same, and isMGame treats 0 as "no
        // fid".
        int gameId = AppDataHelper.getInstance(context).getInt("forum_game_id", 0);
        return gameId;
    }

    public static int getGameFId(Context context)
    {
        int gameFId = AppDataHelper.getInstance(context).getInt("forum_game_fid", 0);
        return gameFId;
    }

    public static String getHostUrl(Context context)
    {
        // Returns null when nothing was stored; getHost does the same.
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);

        return hostUrl;
    }

    public static String getHost(Context context)
    {
        String host = AppDataHelper.getInstance(context).getString("forum_host", null);

        return host;
    }

    /**
     * 判断是否是m游戏，m游戏的fid不为0
     * @param context
     * @return
     */
    public static boolean isMGame(Context context)
    {
        // True only when a non-zero forum fid has been stored.
        return getGameFId(context) != 0;
    }

    public static String[] spiltUrl(String url)
    {
        // Only URLs that contain the forum host marker are split. The part after the first '?' is
        // split on '_'. "…?a_b_c" gives ["a", "b", "c"]. The result is null for other hosts or
        // when nothing follows '?', since split drops the trailing empty part of "x?".
        if(url.contains("bbs.forum-app.example"))
        {//判断是否为论坛URL地址
            String[] IsWebURL = url.split("\\?");
            if(IsWebURL!=null&&IsWebURL.length>1)
            {
                String[] readPost = IsWebURL[1].split("\\_");
                return readPost;
            }
        }
        return null;
    }

    /**
     * 根据关键字查询相应的post是否已读
     * @param context
     * @param key
     * @return
     */
    public static boolean queryPostState(Context context, String key)
    {
        boolean read = false;

        // A null key reports the post as unread without opening the database. A row counts as read
        // only when its read column is greater than 0.
        if(key != null){
            SQLiteDatabase db = DBHelper.getDatabase(context);
            Cursor cursor = db.query("`forum_post_read_flag_table`", null, "key=?", new String[]{key}, null, null, null);

            int readFlag = 0;
            if (cursor.moveToNext())
            {
                readFlag = cursor.getInt(cursor.getColumnIndex("read"));
            }
            cursor.close();

            read = readFlag > 0 ? true : false;
        }

        return read;
    }

    /**
     * 插入post
     * @param context
     * @param key
     */
    public static void insertPostState(Context context, String key)
    {
        SQLiteDatabase db = DBHelper.getDatabase(context);
        ContentValues cv = new ContentValues();
        cv.put("read", 1);
        cv.put("key", key);

        // With CONFLICT_IGNORE, marking a post that a table constraint already covers is skipped
        // instead of raising an error.
        db.insertWithOnConflict("`forum_post_read_flag_table`", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * get lately visit games
     * @return games
     */
    @SuppressLint("UseValueOf")
    public static List<Integer> getLateVisitGameIds(Context context, boolean isSpecial) {
        List<Integer> games = new ArrayList<Integer>();
        String gameStr;
        if (isSpecial) {
            // Special and ordinary games are kept in two separate preference lists with the same
            // format.
            gameStr = AppDataHelper.getInstance(context).getString("forum_special_lately_visit_games", null);
        } else {
            gameStr = AppDataHelper.getInstance(context).getString("forum_lately_visit_games", null);
        }

        if (gameStr == null)
            return games;

        // The stored form is semicolon-terminated ids, e.g. "3;7;". split drops the trailing empty
        // token, giving [3, 7]. A token that is not an integer throws NumberFormatException out of
        // this method.
        String[] array = gameStr.split(";");
        for (int i = 0; i < array.length; ++i)
            games.add(new Integer(array[i]));

        return games;
    }

    @SuppressLint("UseValueOf")
    public static void addItemToLateLy(Context context, int gameId, List<Integer> games, int maxCount, boolean isSpecial)
    {
        // When no list is passed, the stored list is loaded; a list that is passed in is changed
        // in place.
        if (games == null)
            games = getLateVisitGameIds(context, isSpecial);

        for (int i = 0; i < games.size(); ++i)
        {
            // The Integer is unboxed for the comparison with the int, so values are compared, not
            // references. Only the first match is removed, and remove(int) removes by index.
            if (games.get(i) == gameId)
            {
                games.remove(i); // remove the gameId, and insert it head later
                break;
            }
        }

        games.add(0, new Integer(gameId));

        StringBuilder builder = new StringBuilder();
        // The list is cut to maxCount after the new id is put at the head. With maxCount 3 and [5,
        // 3, 7, 9] the stored string is "5;3;7;". Because the list always holds at least the new
        // id, nothing is saved only when maxCount is 0 or less.
        int count = games.size() > maxCount ? maxCount : games.size();
        for (int i = 0; i < count; ++i)
        {
            builder.append(games.get(i)).append(";");
        }

        if (count > 0)
        {
            if (isSpecial) {
                AppDataHelper.getInstance(context).putString("forum_special_lately_visit_games", builder.toString());
            } else {
                AppDataHelper.getInstance(context).putString("forum_lately_visit_games", builder.toString());
            }
        }
    }

    public final static int DATERANGE_THIS_WEEK=4;
    public final static int DATERANGE_THREE_DAY=3;
    public final static int DATERANGE_ALL=5;
    /**
     * Callbacks from GetImageTask run on the main thread. On a cache hit, setImageWithUrl calls
     * onLoadingComplete on the thread that called it.
     */
    public interface OnImageLoadingListener {
        /**
         * Called when the image starts loading.
         */
        void onLoadingStarted(ImageView imageView, String imageUri);

        /**
         * Called when the image could not be loaded.
         */
        void onLoadingFailed(ImageView imageView, String imageUri, String failReason);

        /**
         * Called when the image has been loaded.
         */
        void onLoadingComplete(ImageView imageView, String imageUri, Bitmap loadedImage);
    }
}
