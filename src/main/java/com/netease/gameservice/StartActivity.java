/*
 * Runs the splash screen: it reads build metadata into the shared AppDataHelper store, shows an
 * animated logo, and starts background work before handing off to the next screen. InitTask sends
 * device and account data to the init server, RSA-encrypted with a bundled public key and carrying
 * a freshly generated RC4 key, and handleInit decrypts the reply with that same RC4 key and saves
 * the settings and URLs it contains. When InitTask finishes, doAfterInit starts the game, tag,
 * config and log-upload tasks and connects the push ServiceManager. The three success flags those
 * tasks set are read by the delayed runnable from setTimeOut, which starts the Intent built by
 * setIntent and closes this screen.
 */
package com.netease.gameservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaPush;
import com.baidu.frontia.api.FrontiaStatistics;
import com.baidu.mobstat.SendStrategyEnum;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.MD5Utils;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.RSAUtils;
import com.netease.gameservice.util.UpdateUtils;
import com.netease.gameservice.util.VIPChatUtils;
import com.netease.gameservice.util.VIPUrlHelper;
import com.netease.pushservice.core.ServiceManager;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All work starts from onCreate, and the activity closes itself in one of two places: at once when
 * it is brought to the front of an existing task, or from the timeout runnable after it has
 * started mIntent.
 */
public class StartActivity extends Activity {

    private static final String TAG = StartActivity.class.getSimpleName();

    private TextView mAppNameTextView;
    private ImageView mLogoImageView;
    private ImageView mWatchWordImageView;
    /**
     * Defaults to "official". setVersionChannel replaces it with "<third game_infos
     * part>_<market_channels>" when a market channel is present, and setChannel then persists it.
     */
    private String mVersionChannel = "official";
    /**
     * Target screen for the hand-off, built by setIntent during onCreate. setIntent must run
     * before setTimeOut, because the runnable starts whatever this holds.
     */
    private Intent mIntent;

    /**
     * Created on the UI thread in onCreate, so the runnable that setTimeOut posts on it also runs
     * on that thread.
     */
    private Handler mHandler;
    /**
     * Set from GetGameInformationTask's background thread and read by the timeout runnable. It
     * stays false until CMSHelper reports success.
     */
    private boolean mGetGameSuccess;
    /**
     * Set from GetTagListTask's background thread. The timeout runnable treats first init as done
     * only when this flag and the other two are all true.
     */
    private boolean mGetTagSuccess;
    /**
     * Set by GetGameConfigTask. It is true whenever app_type is not 1, even if no config request
     * was made.
     */
    private boolean mGetGameConfigSuccess;
    /**
     * Extra key whose string value setIntent copies from the launching Intent onto mIntent.
     */
    public static final String DATA = "data";

    private Animation mAlphaAnimation;

    private static final String KEY_OF_AD_IMAGE = "TheKeyOfAdvertisementImage";
    private String mImageUrlReceived;
    /**
     * Static store shared by this activity and all its inner tasks. onCreate assigns it before any
     * helper or task runs, and every method below depends on that.
     */
    private static AppDataHelper mAppDataHelper;
    private int[] mIconResources = new int[] {
            R.drawable.game_mh,
            R.drawable.game_zgmh,
            R.drawable.game_tx3,
            R.drawable.game_qn2,
            R.drawable.game_dh,
            R.drawable.game_rzbxs,
            R.drawable.game_mnxy,
            R.drawable.game_wh2,
            R.drawable.game_dt,
            R.drawable.game_dh3,
            R.drawable.game_yxsg,
            R.drawable.game_ff,
            R.drawable.game_dhwz,
            R.drawable.game_lj,
            R.drawable.game_mhkdb,
            R.drawable.game_dhkdb,
            R.drawable.game_wync,
            R.drawable.game_yzr,
            R.drawable.game_sk,
            R.drawable.game_txhd,
            R.drawable.game_embya,
            R.drawable.game_ldxy,
            R.drawable.game_yjbj,
            R.drawable.game_zh
    };
    private String[] mIconUrls = new String[] {
            "http://images.example/2014-09_1410751372238.jpg",
            "http://images.example/1415168713939_q0f3sl",
            "http://images.example/2014-09_1410402970345.jpg",
            "http://images.example/2014-09_1410403098762.jpg",
            "http://images.example/2014-09_1410403145466.jpg",
            "http://images.example/2014-10_1413523895519.jpg",
            "http://images.example/2014-10_1413523916748.jpg",
            "http://images.example/1416281923519_2fved5.jpg",
            "http://images.example/2014-09_1410942378739.jpg",
            "http://images.example/2014-09_1410942476781.jpg",
            "http://images.example/2014-09_1410942546336.jpg",
            "http://images.example/2014-09_1410942665901.jpg",
            "http://images.example/2014-09_1410942719778.jpg",
            "http://images.example/2014-09_1410942783613.jpg",
            "http://images.example/2014-10_1413523969632.jpg",
            "http://images.example/1414736061661_9o1k7w",
            "http://images.example/2014-10_1413523992885.jpg",
            "http://images.example/2014-10_1413524008338.jpg",
            "http://images.example/2014-10_1413524027056.jpg",
            "http://images.example/1415259389745_vrc8qm",
            "http://images.example/1416288755727_bqcn9w.jpg",
            "http://images.example/1416282266875_ygx321.jpg",
            "http://images.example/1416282284113_mh62zh.jpg",
            "http://images.example/1416290238549_biealt.jpg"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 判断是否是从桌面图标重新启动的
        if (!((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)) {
            // The splash views are only inflated on a fresh launch; the brought-to-front path
            // never touches them.
            setContentView(R.layout.start_page_layout);
            mLogoImageView = (ImageView)findViewById(R.id.iv_logo);
            mAppNameTextView = (TextView)findViewById(R.id.tv_app_name);
            mWatchWordImageView = (ImageView) findViewById(R.id.tv_watchword);
            mHandler = new Handler();
            // init_url is static, so it is reset here on each fresh start before InitTask builds
            // its request URL.
            init_url = INIT_URL_FORMAL;

            mAppDataHelper = AppDataHelper.getInstance(this);
            // Records that the app has been started at least once, before any other setup step
            // runs.
            mAppDataHelper.putBoolean("isStarted", true);

            // Must run before showContent, which picks the logo and name from the app_type stored
            // here, and before setIntent, which routes on it.
            setGameDataAndAppType();
            // Must run before setChannel and initFrontia, because both read mVersionChannel.
            setVersionChannel();
            showContent();
            setChannel();

            // Stores a new RC4 key before InitTask and CheckVipTask start; both of them fetch an
            // RC4 key through Commons.getRC4Key.
            randomRC4KeyAndEqid();
            initFrontia();
            // The update check starts here, independent of the init request.
            UpdateUtils.checkUpate(getApplicationContext());
            // Builds mIntent now, so it is ready whenever the timeout runnable fires.
            setIntent();

            InitTask checkTask = new InitTask();
            // Runs the encrypted init request. Its onPostExecute then chains into doAfterInit,
            // which starts the tasks that set the three success flags.
            checkTask.execute();

            // checkVip.
            checkVip();
            // Posted last, so mIntent and all the tasks already exist when the delay begins.
            setTimeOut();
        } else {
            // An existing task was brought to the front, so this extra splash instance closes
            // without loading a layout or doing any setup.
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Sets the fade-in / fade-scale-out transition pair used when this activity gives way to
        // the next screen.
        overridePendingTransition(R.anim.image_fade_in_anim, R.anim.fade_scale_out_anim);
        super.onPause();
    }

    /**
     * Reads the "game_infos" manifest value as "<gameId>_<fidIds>[_<channelPrefix>]". It appends
     * the game id to the dash-separated list of game ids stored under forum_game_ids_in_apks, then
     * sets app_type to 3.
     */
    private void setGameDataAndAppType() {
        String gameInfos = getValueFromManifest("game_infos");
        // getValueFromManifest returns null only when the lookup throws. A missing key comes back
        // as the text "null", which passes this check.
        if (gameInfos == null) {
            finish();
            return;
        }
        String gameIdForSave = null;
        String gameIdsForFidRequest = null;
        String[] infos = gameInfos.split("_");
        // Values with fewer than two "_" parts leave both ids null. For example, "12_34" gives
        // gameIdForSave "12" and gameIdsForFidRequest "34".
        if (infos.length >= 2) {
            gameIdForSave = infos[0];
            gameIdsForFidRequest = infos[1];
        }

        String ids = mAppDataHelper.getString("forum_game_ids_in_apks", null);
        // On the first run the list is just this id. For example, a stored "5" plus the id "12"
        // becomes "5-12".
        if (ids == null) {
            ids = gameIdForSave;
            mAppDataHelper.putString("forum_game_ids_in_apks", ids);
        } else {
            // contains() is a substring test, so with "12" already stored, the id "1" counts as
            // present and is not appended.
            if (gameIdForSave != null && !ids.contains(gameIdForSave)) {
                ids = ids + "-" + gameIdForSave;
                mAppDataHelper.putString("forum_game_ids_in_apks", ids);
                if (!gameIdForSave.contains("-")) {
                }
            }
        }

        // Reached on every run that passes the early return, so showContent and setIntent then see
        // app_type 3.
        mAppDataHelper.putInt("app_type", 3);
    }

    private void setVersionChannel() {
        // Example: game_infos "12_34_abc" and market_channels "m" give mVersionChannel "abc_m". An
        // empty or null market channel keeps "official".
        String channel = getValueFromManifest("market_channels");
        String channelPre = null;
        String gameInfos = getValueFromManifest("game_infos");
        if (gameInfos != null) {
            String[] infos = gameInfos.split("_");
            if (infos.length >= 3) {
                channelPre = infos[2];
            }
        }
        if (channel != null && !channel.isEmpty()) {
            mVersionChannel = channelPre + "_" + channel;
        }
        LogHelper.i(TAG, "Version Channel------>" + mVersionChannel);
    }

    /**
     * check vip.
     */
    private void checkVip() {
        // Starts the VIP check only when both a selected game and an account are stored; -1 is the
        // "no game" marker.
        int game = mAppDataHelper.getInt("select_game_id", -1);
        String account = mAppDataHelper.getString("account", null);
        if (game != -1 && account != null) {
            CheckVipTask checkTask = new CheckVipTask();
            checkTask.execute();
        }
    }

    private void setChannel() {
        // The saved channel is written only when none exists yet or it is still "official", so a
        // specific channel saved by an earlier install is kept.
        String savedChannelString = mAppDataHelper.getString("version_channel", null);
        if (savedChannelString == null) {
            mAppDataHelper.putString("version_channel", mVersionChannel);
        } else {
            if (savedChannelString.equals("official")) {
                mAppDataHelper.putString("version_channel", mVersionChannel);
            }
        }
    }

    private void randomRC4KeyAndEqid() {
        // Draws a 128-bit random number, formats it as hex (up to 32 digits), and stores its MD5
        // as the rc4Key used to encrypt this session's requests.
        SecureRandom random = new SecureRandom();
        String rand = new BigInteger(128, random).toString(16);
        String rc4Key = MD5Utils.generateMD5(rand);
        mAppDataHelper.putString("rc4Key", rc4Key);
    }

    private void setIntent() {
        // Routing: app_type 1 goes to the forum main screen. Type 2 goes to forum selection until
        // forum_game_id is set. Any other type goes to the guide or the main screen depending on
        // versions.
        if (mAppDataHelper.getInt("app_type", -1) == 1) {
            mIntent = new Intent(this, MainForumActivity.class);
        } else if (mAppDataHelper.getInt("app_type", -1) == 2){
            int gameId = mAppDataHelper.getInt("forum_game_id", -1);
            if (gameId == -1) {
                mIntent = new Intent(this, SelectForumActivity.class);
            } else {
                mIntent = new Intent(this, MainForumActivity.class);
            }
        } else {
            String currentVersionString = Commons.getAppVersionName(this);
            int currentVersionCode = Commons.getAppVersionCode(this);
            String shownVersionString = mAppDataHelper.getString("guidance_shown_version", null);
            LogHelper.i(TAG, "Current Version Name is: " + currentVersionString);
            LogHelper.i(TAG, "Current Version Code is: " + currentVersionCode);

            // When no guide has been recorded as shown, the guide opens. When the app version
            // can't be read, the main screen opens. Otherwise the guide opens only if
            // UpdateUtils.versionIsNew reports the current version as newer than the recorded one.
            if (shownVersionString == null) {
                mIntent = new Intent(this, GuideActivity.class);
            } else if (currentVersionString == null) {
                mIntent = new Intent(this, MainActivity.class);
            } else if (UpdateUtils.versionIsNew(currentVersionString, shownVersionString)) {
                mIntent = new Intent(this, GuideActivity.class);
            } else {
                mIntent = new Intent(this, MainActivity.class);
            }
        }
        Intent intent = getIntent();
        if (intent != null) {
            String dataString = null;
            // Reading the extra is wrapped in a try so that a failure while reading it still
            // leaves mIntent usable without the extra.
            try {
                dataString = intent.getStringExtra(DATA);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Forwards the launching Intent's DATA string so the next screen receives the same
            // payload.
            if(dataString != null) {
                mIntent.putExtra(DATA, dataString);
            }
        }
    }

    private void setGameIconCache() {
        AppDataHelper dataHelper = AppDataHelper.getInstance(this);
        if (!dataHelper.getBoolean("icon_cache_exist", false)) {
            ImageLruCache imgCache = ((GameServiceApplication) getApplicationContext()).getImageCache();
            Resources res = getResources();
            for (int i = 0; i < mIconResources.length; ++i) {
                Bitmap bitmap = BitmapFactory.decodeResource(res, mIconResources[i]);
                int imageSize = getResources().getDimensionPixelSize(R.dimen.game_icon_image_size);
                String url = Commons.convertToScaledImgUrl(mIconUrls[i], imageSize, imageSize);
                String key = getCacheKey(url, 0, 0);
                imgCache.putBitmap(key, bitmap);
            }
            dataHelper.putBoolean("icon_cache_exist", true);
        }
    }

    private static String getCacheKey(String url, int maxWidth, int maxHeight) {
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth).append("#H")
                .append(maxHeight).append(url).toString();
    }

    /**
     * Initialize Baidu Frontia.
     */
    private void initFrontia() {
        try {
            // Uses the baidu_api_key saved by handleInit during an earlier launch. This launch's
            // InitTask has not started yet when this runs.
            boolean isInit = Frontia.init(getApplicationContext(),
                    mAppDataHelper.getString("baidu_api_key",
                    ""));
            if (isInit) {
                LogHelper.i(TAG, "init Frontia Succeed");
                FrontiaPush frontiaPush = Frontia.getPush();
                // Push and statistics are each started only when Frontia returns a non-null
                // service object.
                if (frontiaPush != null) {
                    frontiaPush.start();
                    frontiaPush.listTags();
                }
                FrontiaStatistics frontiaStatistics = Frontia.getStatistics();
                if (frontiaStatistics != null) {
                    frontiaStatistics.setReportId(mAppDataHelper.getString("baidu_report_id", ""));
                    // Reads the persisted channel, falling back to mVersionChannel, so statistics
                    // report the channel that setChannel kept.
                    frontiaStatistics.setAppDistributionChannel(
                            mAppDataHelper.getString("version_channel", mVersionChannel));
                    frontiaStatistics.enableExceptionLog();
                    frontiaStatistics.start(SendStrategyEnum.SET_TIME_INTERVAL, 0, 10, false);
                    LogHelper.i(TAG, "version channel : " + mAppDataHelper.getString("version_channel", mVersionChannel));
                }
            } else {
                LogHelper.i(TAG, "fail to init Frontia");
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "fail to init Frontia");
        }
    }

    private void showContent() {
        // app_type 3, which setGameDataAndAppType stores, selects the alternate logo and app name.
        // Every other value uses the default pair.
        if (mAppDataHelper.getInt("app_type", -1) == 3){
            mLogoImageView.setImageResource(R.drawable.logo_yxzs);
            mAppNameTextView.setText(getString(R.string.app_name_yxzs));
        } else {
            mLogoImageView.setImageResource(R.drawable.logo);
            mAppNameTextView.setText(getString(R.string.app_name));
        }
        mWatchWordImageView.setImageResource(R.drawable.watchword);
        mAlphaAnimation = AnimationUtils.loadAnimation(this, R.anim.image_fade_in_anim_2);
        // Fades in the whole content layout, not only the logo.
        findViewById(R.id.llayout_content).startAnimation(mAlphaAnimation);
    }

    private void setAdvertisementImage() {
        ImageLruCache imgCache = ((GameServiceApplication) getApplicationContext()).getImageCache();
        Bitmap bitmap = imgCache.getBitmap(KEY_OF_AD_IMAGE);
        if (bitmap != null) {
            mLogoImageView.setImageBitmap(bitmap);
            LogHelper.i(TAG, "start image use cache");
        } else {
            mLogoImageView.setImageResource(R.drawable.start_bg_image);
            LogHelper.i(TAG, "start image use default");
        }
        mAlphaAnimation = AnimationUtils.loadAnimation(this, R.anim.image_fade_in_anim_2);
        mLogoImageView.startAnimation(mAlphaAnimation);
    }

    private void setTimeOut() {
        // Fires once, TIME_OUT_VALUE (5000 ms) after onCreate, and is the only place that moves on
        // to mIntent.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogHelper.i(TAG, "first time out");
                AppDataHelper dataHelper = AppDataHelper.getInstance(StartActivity.this);
                // Once any earlier launch has completed first init, the app moves on after the
                // fixed 5 s without checking this launch's flags.
                if (dataHelper.getBoolean("first_init_success", false)) {
                    startActivity(mIntent);
                    finish();
                } else {
                    // On launches before first init succeeds, all three background results must be
                    // in before first_init_success is saved.
                    if (mGetGameSuccess && mGetTagSuccess && mGetGameConfigSuccess) {
                        LogHelper.i(TAG, "init first success");
                        dataHelper.putBoolean("first_init_success", true);
                    } else {
                        // Polls the flags once a second, up to 10 times, on the Handler's thread.
                        // The worst case is 5 s of delay plus 10 s of polling, so about 15 s
                        // before the hand-off.
                        for (int i = 0; i < 10; ++i) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (mGetGameSuccess && mGetTagSuccess && mGetGameConfigSuccess) {
                                LogHelper.i(TAG, "init success: " + (i + 1));
                                dataHelper.putBoolean("first_init_success", true);
                                break;
                            }
                            // Marks the last pass (i = 9). The loop then ends, and the app moves
                            // on even though init did not succeed.
                            if (i == 10 - 1) {
                                LogHelper.i(TAG, "init failed");
                            }
                        }
                    }
                    // Reached whether the polling succeeded or not, so the splash always hands off
                    // after the waiting ends.
                    startActivity(mIntent);
                    finish();
                }
            }
        }, TIME_OUT_VALUE);
    }

    /**
     * Asks the server whether the saved account is a VIP for the selected game. It stores the
     * answer as comma-joined strings under account_gameid_isvip and account_hasphone.
     */
    private class CheckVipTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            String result = null;
           // Defaults to 0 here, but checkVip starts this task only when select_game_id is stored.
           int game = mAppDataHelper.getInt("select_game_id", 0);
            String sid = mAppDataHelper.getString("sid", "");
            String data = null;

            try {
                JSONObject json = new JSONObject();
                json.put("account", mAppDataHelper.getString("account", ""));
                // The request body is {"account": ...}, RC4-encrypted, then Base64-encoded, then
                // URL-encoded as UTF-8 before it is placed in the check URL.
                byte[] encryptedData = RC4Utils.encryptData(json.toString().getBytes(),
                   Commons.getRC4Key(StartActivity.this.getApplicationContext()));
                data = Commons.getURLCode(Base64Utils.encode(encryptedData), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                // Returning null here means onPostExecute skips all storage.
                return result;
            }
            String checkVipUrl = VIPUrlHelper.getCheckVipUrl(StartActivity.this, sid, data, String.valueOf(game));
            result = HttpHelper.doHttpGet(checkVipUrl);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            LogHelper.i(TAG, "check vip result : " + result);
            if (result != null) {
                try {
                    JSONObject resultJsonObject = new JSONObject(result);
                    // Only a code of 200 updates the stored VIP state; any other code leaves
                    // earlier values untouched.
                    if (resultJsonObject.optInt("code") == 200) {
                        String account = resultJsonObject.optString("urs");
                        String gameId = String.valueOf(mAppDataHelper.getInt("select_game_id", 0));
                        if (resultJsonObject.optBoolean("state")) {
                            String gmId = resultJsonObject.optString("admin");
                            if (gmId != null && !gmId.isEmpty()) {
                                // Example: urs "a", game 7 and admin "g" store "a,7,true,g".
                                // Without an admin id the value is "a,7,true".
                                mAppDataHelper.putString("account_gameid_isvip", account + "," + gameId + "," + "true" + "," + gmId);
                            } else {
                                mAppDataHelper.putString("account_gameid_isvip", account + "," + gameId + "," + "true");
                            }
                            if (resultJsonObject.optBoolean("hasCallPhone")) {
                                mAppDataHelper.putString("account_hasphone", account + "," + "true");
                            } else {
                                mAppDataHelper.putString("account_hasphone", account + "," + "false");
                            }
                            // getJSONObject throws when "gm_info" is absent. The catch below then
                            // skips saving the manager status, but the values written above stay
                            // stored.
                            JSONObject jsonObject = resultJsonObject.getJSONObject("gm_info");
                            String value = jsonObject.optString("onlineStatus");
                            VIPChatUtils.saveManagerStatus(StartActivity.this, value);
                        } else {
                            // A false state still records the account and game, with "false" as
                            // the third field.
                            mAppDataHelper.putString("account_gameid_isvip", account + "," + gameId + "," + "false");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches game information into CMSHelper's storage and records whether that succeeded in
     * mGetGameSuccess.
     */
    private class GetGameInformationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            mGetGameSuccess = CMSHelper.doGetGameInformation(StartActivity.this);
            return null;
        }
    }

    /**
     * Fetches the tag list and records whether that succeeded in mGetTagSuccess.
     */
    private class GetTagListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            mGetTagSuccess = CMSHelper.doGetTagList(StartActivity.this);
            return null;
        }
    }

    private class GetGameConfigTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Only app_type 1 makes the config request's result decide the flag. Types 2 and 3 set
            // the flag to true first, then fetch config for the forum game or the selected game if
            // one exists.
            if (mAppDataHelper.getInt("app_type", -1) == 1) {
                mGetGameConfigSuccess = CMSHelper.doGetGameConfig(
                        mAppDataHelper.getInt("forum_game_id", -1),
                        StartActivity.this);
            } else if (mAppDataHelper.getInt("app_type", -1) == 2){
                mGetGameConfigSuccess = true;
                int gameId = mAppDataHelper.getInt("forum_game_id", -1);
                if (gameId != -1) {
                    CMSHelper.doGetGameConfig(gameId, StartActivity.this);
                }
            } else {
                mGetGameConfigSuccess = true;
                GameItem game = Commons.getSelectedGameItem(StartActivity.this);
                if (game != null) {
                    CMSHelper.doGetGameConfig(game.id, StartActivity.this);
                }
            }
            return null;
        }
    }

    private class DownloadImgTask extends AsyncTask<String, Float, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            String imageUrl = params[0];
            if (Commons.verifyURL(imageUrl)) {
                Bitmap bitmap = Commons.downloadImage(imageUrl);
                if (bitmap != null) {
                    ImageLruCache imgCache = ((GameServiceApplication) getApplicationContext()).getImageCache();
                    imgCache.removeBitmap(KEY_OF_AD_IMAGE);
                    imgCache.putBitmap(KEY_OF_AD_IMAGE, bitmap);
                    mAppDataHelper.putString("ad_image_url", mImageUrlReceived);
                    LogHelper.i(TAG, "start image saved in cache");
                }
            }
            return null;
        }
    }

    /**
     * Static request base URL, reassigned to the formal URL in onCreate on each fresh launch.
     */
    private static String init_url = StartActivity.INIT_URL_FORMAL;
    /**
     * Delay in milliseconds before the timeout runnable first checks init state.
     */
    private static final long TIME_OUT_VALUE = 5000;

    /**
     * Sends the init request with the device id and the current RC4 key. If the server answers, it
     * decrypts and saves the reply on the background thread.
     */
    private class InitTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            String keyString = StartActivity.this.getString(R.string.public_key);
            String eqid = Commons.getUDID(StartActivity.this);
            LogHelper.i(TAG, eqid);
            String rc4Key = Commons.getRC4Key(StartActivity.this.getApplicationContext());
            // The same rc4Key value goes into the RSA-encrypted request and is then used by
            // handleInit to decrypt the reply.
            String res = getInitReturn(eqid, rc4Key, keyString);
            if (res != null) {
                handleInit(res, rc4Key);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread even when the request failed or returned nothing, so the
            // follow-up tasks and the push connection always start.
            doAfterInit();
        }
    }

    /**
     * Builds the plaintext request: RC4 key, device id, saved account and login token (empty when
     * absent), and the device product name and OS version.
     */
    private String getInitJson(String eqidMD5, String rc4Key) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("rc4key", rc4Key);
        map.put("eqid", eqidMD5);
        map.put("account", mAppDataHelper.getString("account", ""));
        map.put("token", mAppDataHelper.getString("loginToken", ""));
        map.put("device_name", Build.PRODUCT);
        map.put("device_system", "android");
        map.put("device_version", Build.VERSION.RELEASE);

        String initJson = Commons.getJsonStr(map);
        return initJson;
    }

    /**
     * URL shape: init_url?data=<URL-encoded Base64 RSA ciphertext>&eqid=<device id>&<channel>,
     * plus &gameId=<n> unless app_type is 3. Returns the raw response body, or null when there is
     * no JSON or no ciphertext.
     */
    private String getInitReturn(String eqidMD5, String rc4Key, String keyString) {
        String res = null;
        String initJson = getInitJson(eqidMD5, rc4Key);
        if (initJson != null) {
            byte[] encryptedData = RSAUtils.encryptByPublicKey(initJson.getBytes(), keyString);
            String param = Base64Utils.encode(encryptedData);
            // A null or empty Base64 result means encryption produced nothing, so no request is
            // sent and null is returned.
            if (param != null && param.length() > 0) {
                param = Commons.getURLCode(param, "UTF-8");
                StringBuilder url = new StringBuilder();
                url.append(init_url)
                        .append("?data=")
                        .append(param)
                        .append("&eqid=")
                        .append(eqidMD5);

                String channel = mAppDataHelper.getString("version_channel", null);
                if (channel != null) {
                    // The channel is appended as a bare query segment, not as a key=value pair.
                    url.append("&").append(channel);
                }

                // Example: app_type 1 with forum_game_id 8 adds "&gameId=8". Type 2 always adds
                // "&gameId=-1". Type 3 adds nothing.
                if (mAppDataHelper.getInt("app_type", -1) != 3) {
                    int gameId = -1;
                    if (mAppDataHelper.getInt("app_type", -1) == 1) {
                        gameId = mAppDataHelper.getInt("forum_game_id", -1);
                    }
                    url.append("&gameId=").append(gameId);
                }

                LogHelper.i(TAG, url.toString());
                res = HttpHelper.doHttpGet(url.toString());
            }
        }
        return res;
    }

    private static final String INIT_URL_TEST = "http://init.example:8080/negs/i/initbox";
    private static final String INIT_URL_FORMAL = "http://init.example/negs/i/initbox";

    /**
     * Decodes the Base64 reply, RC4-decrypts it with the request's key, and parses it as JSON. If
     * "status" is true, it copies server settings and endpoint URLs into AppDataHelper.
     */
    private void handleInit(String res, String rc4Key) {
        byte[] baseData = Base64Utils.decode(res);
        try {
            baseData = RC4Utils.decryptData(baseData, rc4Key);
            if (baseData != null) {
                res = new String(baseData, "UTF-8");
            } else {
                res = null;
            }
        } catch (UnsupportedEncodingException e) {
            // Returns silently if UTF-8 is unsupported; nothing gets stored.
            return;
        }
        if (res != null && res.length() != 0) {
            try {
                JSONObject jsonObject = new JSONObject(res);
                // getBoolean and getString throw JSONException for any missing key. Values stored
                // before the missing key are kept, and every later key is skipped.
                if (jsonObject.getBoolean("status")) {
                    boolean logined = jsonObject.getBoolean("logined");
                    mAppDataHelper.putBoolean("isLogin", logined);
                    mAppDataHelper.putString("sid",
                            jsonObject.getString("sid"));
                    mAppDataHelper.putString("version",
                            jsonObject.getString("version"));
                    mAppDataHelper.putString("baidu_api_key",
                            jsonObject.getString("baidu_api_key"));
                    mAppDataHelper.putString("baidu_report_id",
                            jsonObject.getString("baidu_report_id"));
                    mAppDataHelper.putString("xunfei_app_id",
                            jsonObject.getString("xunfei_app_id"));
                    mAppDataHelper.putString("update_tips",
                            jsonObject.getString("update_tips"));
                    mAppDataHelper.putString("pomelo_android_host",
                            jsonObject.getString("pomelo_android_host"));
                    mAppDataHelper.putString("pomelo_android_port",
                            jsonObject.getString("pomelo_android_port"));
                    mAppDataHelper.putString("pomelo_product_doamin",
                            jsonObject.getString("pomelo_product_doamin"));
                    mAppDataHelper.putString("pomelo_product_key",
                            jsonObject.getString("pomelo_product_key"));
                    mAppDataHelper.putString("forum_hot_game_ids",
                            jsonObject.getString("forum_hot_game_ids"));
                    mAppDataHelper.putString("forum_native_info",
                            jsonObject.getString("native_forum_info"));
                    mAppDataHelper.putString("forum_native_info2",
                            jsonObject.getString("native_forum_info2"));
                    mAppDataHelper.putString("forum_dingzhi_game_ids",
                            jsonObject.getString("forum_dingzhi_game_ids"));
                    mAppDataHelper.putString("forum_redirect_fids",
                            jsonObject.getString("forum_redirect_fids"));
                    mAppDataHelper.putString("version_dz_android",
                            jsonObject.getString("version_dz_android"));
                    mAppDataHelper.putString("dz_updatetips_android",
                            jsonObject.getString("dz_updatetips_android"));
                    // Endpoint URLs are nested under the "http" object and saved under local key
                    // names, some of which differ from the server's names.
                    JSONObject httpArray = jsonObject.getJSONObject("http");
                    mAppDataHelper.putString("logout_url",
                            httpArray.getString("logout"));
                    mAppDataHelper.putString("login_url",
                            httpArray.getString("login"));
                    mAppDataHelper.putString("updateuser",
                            httpArray.getString("updateuser"));
                    mAppDataHelper.putString("jl_chatbot",
                            httpArray.getString("jl_chatbot"));
                    mAppDataHelper.putString("csa_question_query",
                            httpArray.getString("csa_question_query"));
                    mAppDataHelper.putString("jl_evaluate_tip",
                            httpArray.getString("jl_evaluate_tip"));
                    mAppDataHelper.putString("csatoken",
                            httpArray.getString("csatoken"));
                    mAppDataHelper.putString("jl_save_evaluate",
                            httpArray.getString("jl_save_evaluate"));
                    mAppDataHelper.putString("cms_gamelist",
                            httpArray.getString("cms_gamelist"));
                    mAppDataHelper.putString("cms_feedback",
                            httpArray.getString("cms_feedback"));
                    mAppDataHelper.putString("cms_libaolist",
                            httpArray.getString("cms_libaolist"));
                    mAppDataHelper.putString("cms_newslist",
                            httpArray.getString("cms_newslist"));
                    mAppDataHelper.putString("cms_mylibaocode",
                            httpArray.getString("cms_mylibaocode"));
                    mAppDataHelper.putString("cms_gameconfig",
                            httpArray.getString("cms_gameconfig"));
                    mAppDataHelper.putString("cmsbase",
                            httpArray.getString("cmsbase"));
                    mAppDataHelper.putString("cms_libaocode",
                            httpArray.getString("cms_libaocode"));
                    mAppDataHelper.putString("cms_taglist",
                            httpArray.getString("cms_taglist"));
                    mAppDataHelper.putString("good_game",
                            httpArray.getString("goodgame"));
                    mAppDataHelper.putString("register_url",
                            httpArray.getString("register_url"));
                    mAppDataHelper.putString("question_detail_host",
                            httpArray.getString("question_detail_host"));
                    mAppDataHelper.putString("update_apk_url",
                            httpArray.getString("update_apk_url"));
                    mAppDataHelper.putString("forum_token_url",
                            httpArray.getString("forum_token_url"));
                    mAppDataHelper.putString("mobile_game_url",
                            httpArray.getString("mobile_game_url"));
                    mAppDataHelper.putString("comment_list_url",
                            httpArray.getString("comment_list_url"));
                    mAppDataHelper.putString("comment_url",
                            httpArray.getString("comment_url"));
                    mAppDataHelper.putString("comment_favour_url",
                            httpArray.getString("comment_favour_url"));
                    mAppDataHelper.putString("comment_favour_num_url",
                            httpArray.getString("comment_favour_num_url"));
                    mAppDataHelper.putString("codeImageUrl",
                            httpArray.getString("codeImageUrl"));
                    mAppDataHelper.putString("nos_token_url",
                            httpArray.getString("NOSTokenUrl"));
                    mAppDataHelper.putString("chat_url",
                            httpArray.getString("chatUrl"));
                    mAppDataHelper.putString("vip_dynamic_url",
                            httpArray.getString("vip_dynamic_url"));
                    mAppDataHelper.putString("pomelo_signature_host",
                            httpArray.getString("pomelo_signature_host"));
                    mAppDataHelper.putString("pomelo_updategroup_host",
                            httpArray.getString("pomelo_updategroup_host"));
                    mAppDataHelper.putString("forum_cookie_host",
                            httpArray.getString("forum_cookie_host"));
                    mAppDataHelper.putString("forum_register_host",
                            httpArray.getString("forum_register"));
                    mAppDataHelper.putString("statistics_log_url",
                            httpArray.getString("statistics_log_url"));
                    // Held only in memory on this instance, and set only when every earlier key
                    // was present.
                    mImageUrlReceived = httpArray.getString("ad_image_url");

                    // Profile fields are read only for a logged-in session. The avatar must pass
                    // Commons.verifyURL, and a nickname whose text is "null" is not saved.
                    if (logined) {
                        String avatar = jsonObject.getString("avatar");
                        String nickname = jsonObject.getString("nickname");
                        if (Commons.verifyURL(avatar)) {
                            mAppDataHelper.putString("avatar_url", avatar);
                        }
                        if (!nickname.equals("null")) {
                            mAppDataHelper.putString("nickname", nickname);
                        }
                    }
                }
            } catch (JSONException e) {
                LogHelper.e(TAG, e.toString());
            }
        }
    }

    /**
     * Called from InitTask.onPostExecute, so the URLs handleInit saved, if any, are in place
     * before these tasks read them.
     */
    private void doAfterInit() {
        new GetGameInformationTask().execute();
        new GetTagListTask().execute();
        new GetGameConfigTask().execute();
        new UploadLogTask().execute();
        initPomelo();
    }

    /**
     * Sends the saved statistics logs to statistics_log_url and deletes them only when the server
     * answers with code 200.
     */
    private class UploadLogTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String log = LogHelper.getStatisticLogs(StartActivity.this);
            // Without logs no request is made, and the saved logs are left as they are.
            if (log == null || log.isEmpty()) {
                return null;
            }
            String urlPre = mAppDataHelper.getString("statistics_log_url", null);
            // The URL-encoded log text is appended directly to the stored URL prefix.
            String url = urlPre + Commons.getURLCode(log);
            LogHelper.i(TAG, url);
            String result = HttpHelper.doHttpGet(url);
            try {
                // A null or non-JSON response throws here. The catch keeps the logs for a later
                // upload.
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    LogHelper.deleteStatisticLogs(StartActivity.this);
                    LogHelper.i(TAG, "delete logs");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Connects the push ServiceManager to the host and port saved by handleInit. Once the
     * connection succeeds, it binds through Commons.BindPomeloTask.
     */
    private void initPomelo() {
        String string = Commons.getUDID(getApplicationContext());
        LogHelper.i(TAG, string);

        // Sets the push service's logger level to 0 and enables its debug mode before the
        // singleton is fetched and initialised.
        ServiceManager.setLoggerLevel(0);
        ServiceManager.setDebugModel(true);
        ServiceManager serviceManager = ServiceManager.getInstance();

        String host = mAppDataHelper.getString("pomelo_android_host", "");
        // A port saved as non-numeric text makes Integer.valueOf throw NumberFormatException,
        // which is not caught here. With nothing saved, the port is 0.
        int port = Integer.valueOf(mAppDataHelper.getString("pomelo_android_port", "0"));

        serviceManager.init(host, port, getApplicationContext());
        serviceManager.startService(StartActivity.this.getApplicationContext());
        serviceManager.addEventHandler(getApplicationContext(), EventType.SERVICE_CONNECT,
                new EventHandler() {

                    @Override
                    public void processEvent(Event event) {
                        LogHelper.i(TAG, "connect successfully");
                        // The handler logs on every connect event, but it starts the bind only
                        // when the event reports success.
                        if (event.isSuccess()) {
                            // connected, bind to pomelo.
                            Commons.BindPomeloTask bindPomeloTask = new Commons.BindPomeloTask();
                            bindPomeloTask.execute(new Context[] {StartActivity.this.getApplicationContext()});
                        }
                    }
                });
    }

    /**
     * Returns the String.valueOf of this activity's manifest meta-data entry. A missing entry
     * gives the text "null", while any exception, such as missing meta-data, gives null.
     */
    private String getValueFromManifest(String name) {
        String channel = null;
        try {
            PackageManager packageManager = getPackageManager();
            ComponentName componentName = getComponentName();
            ActivityInfo info = packageManager.getActivityInfo(componentName,
                    PackageManager.GET_META_DATA);
            channel = String.valueOf(info.metaData.get(name));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * Swallows the back key so the splash can't be dismissed before the timeout hands off. All
     * other keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
