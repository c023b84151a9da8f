/*
 * Shows the profile of the game manager bound to the current account. It first fills the screen
 * from a locally cached JSON copy, then refreshes it from the chat server on every resume. The
 * fresh copy is written back to the cache for the next launch. A broadcast receiver, registered
 * once in onStart, takes pushed status messages and updates the manager's online status live. The
 * bottom rows open the photo album, start a chat, or ask the server for a phone number and dial
 * it. mNoData links the cache path and the network path: the failure screen with tap-to-retry
 * appears only when neither has produced a profile.
 */
package com.netease.gameservice.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GmProfile;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.GmProfileView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.ui.widget.ToastNormal;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.StatisticsUtil;
import com.netease.gameservice.util.Tools;
import com.netease.gameservice.util.VIPChatUtil;
import com.netease.gameservice.util.VIPUrlHelper;
import com.netease.pushservice.core.ServiceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener itself, so onClick dispatches on view id for the back button and
 * the three bottom rows.
 */
public class MyGmProfileActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = MyGmProfileActivity.class.getSimpleName();

    private AppDataHelper mAppDataHelper;
    /**
     * Last profile shown, from the cache or the network. The click handlers read it, so they
     * depend on one of those having succeeded.
     */
    private GmProfile mGmProfile;

    private GmProfileView mGmProfileView;
    private TextView mBriefTv;
    /**
     * Holds three thumbnail slots; at most this many album images are ever shown.
     */
    private RoundedImageView[] mDynamicImages;

    private RelativeLayout mDynamicLayout;
    private RelativeLayout mSendMsgLayout;
    private RelativeLayout mCallLayout;
    private View mBottomDiviver;

    private LoadingWidget mLoadingWidget;
    /**
     * Mirrors whether the loading widget currently hides the body. getDataFromDb and the task use
     * it to avoid showing or hiding the widget twice.
     */
    private boolean mLoadingWidgetShow;
    private LinearLayout mBodyLayout;
    private LinearLayout mBottomLayout;

    /**
     * Starts true and becomes false once any profile has been rendered, so a failed refresh after
     * a cache hit leaves the cached data on screen.
     */
    private boolean mNoData;
    /**
     * Progress dialog shared between the call row's click and CallPhoneTask, which cancels it.
     */
    private Dialog mDialog;
    private ImageLoader mImageLoader;
    private ImageView mRedDotImageView;

    private BroadcastReceiver mNotificationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before getDataFromDb because the image loader it creates is used
        // there. initView must also run first so the views exist when the cached profile fills
        // them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_gm_profile);

        mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());

        initData();
        initView();
        getDataFromDb();
    }

    private void initData() {
        // Reuses the application's shared Volley queue and image cache rather than building new
        // ones for this screen.
        mImageLoader = new ImageLoader(((GameServiceApplication)getApplication()).getVolleyRequestQueue(), ((GameServiceApplication)getApplication()).getImageCache());
        mNoData = true;
        mLoadingWidgetShow = false;
    }

    private void initView() {
        ((TextView) findViewById(R.id.titlebar_title)).setText(getString(R.string.my_gm));
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);

        mGmProfileView = (GmProfileView) findViewById(R.id.gmv_gmprofile_top);
        mBriefTv = (TextView) findViewById(R.id.tv_gmprofile_what);
        mRedDotImageView = (ImageView) findViewById(R.id.send_message_red_dot);

        mDynamicImages = new RoundedImageView[3];
        mDynamicImages[0] = (RoundedImageView) findViewById(R.id.iv_gmprofile_image1);
        mDynamicImages[1] = (RoundedImageView) findViewById(R.id.iv_gmprofile_image2);
        mDynamicImages[2] = (RoundedImageView) findViewById(R.id.iv_gmprofile_image3);

        mDynamicLayout = (RelativeLayout) findViewById(R.id.rlayout_gmprofile_dynamic);
        mSendMsgLayout = (RelativeLayout) findViewById(R.id.rlayout_gmprofile_send);
        mCallLayout = (RelativeLayout) findViewById(R.id.rlayout_gmprofile_call);
        mBottomDiviver = findViewById(R.id.bottom_diviver);

        // stored as "account,true" when the account may call its GM
        String hasPhone = mAppDataHelper.getString("account_hasphone", null);
        // The value must match the logged-in account. For example, "alice,true" while logged in as
        // alice shows the call row and its divider. "alice,false" or another account's entry
        // leaves them as the layout defines.
        if (hasPhone != null) {
            String[] infoStrings = hasPhone.split(",");
            String account = mAppDataHelper.getString("account", "");
            if (infoStrings.length == 2 && infoStrings[0].equals(account) && infoStrings[1].equals("true")) {
                mCallLayout.setVisibility(View.VISIBLE);
                mBottomDiviver.setVisibility(View.VISIBLE);
            }
        }

        mDynamicLayout.setOnClickListener(this);
        mSendMsgLayout.setOnClickListener(this);
        mCallLayout.setOnClickListener(this);

        mLoadingWidget = (LoadingWidget) findViewById(R.id.gm_loading_view);
        mBodyLayout = (LinearLayout) findViewById(R.id.llayout_body);
        mBottomLayout = (LinearLayout) findViewById(R.id.llayout_gmprofile_bottom);

        mGmProfileView.setOnAvatarClickListener(new GmProfileView.AvatarClickListener() {

            @Override
            public void OnClick(String url) {

                Intent intent = new Intent(MyGmProfileActivity.this, ImageViewerActivity.class);
                // The viewer gets the single avatar URL followed by an image list holding just
                // that same URL.
                intent.putExtra("url", url + ";ImageList=" + url);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        setReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes quietly, without the loading screen, so a profile already drawn from cache
        // stays visible during the request.
        loadGmProfile(false);
        setRedDot();
        setGmStatus();
    }

    @Override
    protected void onDestroy() {
        // Both calls are wrapped so that a failure, for example unregistering a receiver that was
        // never registered, still lets super.onDestroy run.
        try {
            ServiceManager serviceManager = ServiceManager.getInstance();
            serviceManager.removeEventHandler(MyGmProfileActivity.this);
            unregisterReceiver(mNotificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    private void setReceiver() {
        // onStart runs again on every return to the activity; register only once
        if (mNotificationReceiver != null) {
            return;
        }

        IntentFilter notificationFilter = new IntentFilter();
        // Only broadcasts with this exact action reach the receiver.
        notificationFilter.addAction("yxzs.163.com_G5");

        mNotificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String topic = intent.getStringExtra("topic");
                String message = intent.getStringExtra("message");

                LogHelper.i(TAG, "message topic-->" + topic);
                LogHelper.i(TAG, "message content-->" + message);

                // Only topics ending in "specify" are handled. They are acknowledged to the push
                // service before parsing, so malformed content is still acked.
                if (topic != null && topic.endsWith("specify")) {
                    // send ack to service
                    ServiceManager.getInstance().ackMessage(MyGmProfileActivity.this, "yxzs.163.com", message);

                    try {
                        // The payload is a JSON array whose first element holds a "message"
                        // object. Its "content" string is itself JSON, so it is parsed a second
                        // time. Any parse failure is caught below and the status is left
                        // unchanged.
                        String innerMessage = new JSONArray(message).getJSONObject(0).getJSONObject("message").optString("content");
                        JSONObject messageObject = new JSONObject(innerMessage);
                        // Only messages of type "STATUS" change the view. Their "content" is the
                        // new status passed straight to the profile view.
                        if (messageObject.optString("type").equals("STATUS")) {
                            String status = messageObject.optString("content");
                            mGmProfileView.setStatus(status);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        registerReceiver(mNotificationReceiver, notificationFilter);
    }

    private void setGmStatus() {
        // Builds the lookup key from the selected game and bound manager. For example, game 5 and
        // manager "k1" give "gameid_kfid_5_k1".
        String gameId = String.valueOf(mAppDataHelper.getInt("select_game_id", 0));
        String kfId = mAppDataHelper.getString("bind_gm_id", "");
        String key = ("gameid_kfid_" + gameId) + "_" + kfId;
        String status = Tools.queryCommon(this, key);

        // A missing or empty stored status leaves whatever status the profile view already shows.
        if (status != null && !status.isEmpty()) {
            mGmProfileView.setStatus(status);
        }
    }

    private void loadGmProfile(boolean showLoading) {
        if (showLoading) {
            showLoadingWidget();
            mLoadingWidget.hideStateImage();
            mLoadingWidget.showLoadingImage();
            mLoadingWidget.setText(getString(R.string.loading_text));
        }
        // A new task is created on each call because an AsyncTask instance can run only once.
        new GetGmProfileTask().execute();
    }

    private void showLoadingWidget() {
        mLoadingWidget.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the body's space in the layout while the loading widget
        // covers it.
        mBodyLayout.setVisibility(View.INVISIBLE);
        mBottomLayout.setVisibility(View.INVISIBLE);
        mLoadingWidgetShow = true;
    }

    private void hideLoadingWidget() {
        mLoadingWidget.setVisibility(View.GONE);
        mBodyLayout.setVisibility(View.VISIBLE);
        mBottomLayout.setVisibility(View.VISIBLE);
        mLoadingWidgetShow = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        case R.id.rlayout_gmprofile_dynamic:
            Intent intent = new Intent(this, ManagerDynamicActivity.class);
            // Passes the whole profile as JSON so the album screen needs no lookup of its own.
            intent.putExtra("value", mGmProfile.getJsonString());
            startActivity(intent);
            StatisticsUtil.logEvent("408", "写真集");
            break;
        case R.id.rlayout_gmprofile_send:
            // Overwrites the unread marker with empty game and manager fields. setRedDot then can
            // no longer match and hides the red dot on return.
            mAppDataHelper.putString("have_message_from_manager2", ",,false");
            intent = new Intent(this, ManagerOnlineActivity.class);
            intent.putExtra("value", mGmProfile.getJsonString());
            startActivity(intent);
            StatisticsUtil.logEvent("406", "发消息");
            break;
        case R.id.rlayout_gmprofile_call:
            // The task is started before the dialog is created. This still works because
            // onPostExecute runs on the main thread only after this handler has returned and
            // mDialog is set.
            CallPhoneTask callPhoneTask = new CallPhoneTask();
            callPhoneTask.execute();
            mDialog = DialogWithProgressbar.createLoadingDialog(this, getResources().getString(R.string.call_phone_tips));
            mDialog.show();
            StatisticsUtil.logEvent("407", "打电话");
            break;
        }
    }

    private void getDataFromDb() {
        // Shows the loading screen up front. If there is no cache hit, it stays until
        // GetGmProfileTask succeeds or switches it to the failure state.
        if (!mLoadingWidgetShow) {
            showLoadingWidget();
            mLoadingWidget.hideStateImage();
            mLoadingWidget.showLoadingImage();
            mLoadingWidget.setText(getString(R.string.loading_text));
        }
        String gmid = AppDataHelper.getInstance(this).getString("bind_gm_id", null);
        if (gmid != null) {
            // The cache row is keyed by the bare manager id, the same key onPostExecute writes
            // under mGmProfile.gmid.
            String value = Tools.queryCommon(getApplicationContext(), gmid);
            LogHelper.i(TAG, "db" + value);
            if (value != null) {
                JSONObject object;
                try {
                    object = new JSONObject(value);
                    mGmProfile = new GmProfile(object);
                    if (mGmProfile != null) {
                        mGmProfileView.setData(mGmProfile);
                        mBriefTv.setText(mGmProfile.brief);
                        int len = 0;
                        if (mGmProfile.imageUrls != null) {
                            len = mGmProfile.imageUrls.length;
                        }
                        int i;
                        // Fills at most three slots, with thumbnails cropped to 140 by 120. With
                        // five URLs, slots 0 to 2 show the first three. With one URL, slot 0 is
                        // shown and the next loop hides slots 1 and 2.
                        for (i = 0; i < len && i < mDynamicImages.length; i++) {
                            String imageUrl = Tools.convertToCropImgUrl(mGmProfile.imageUrls[i], 140, 120);
                            mDynamicImages[i].setVisibility(View.VISIBLE);
                            // Unusable URLs get the placeholder drawable instead of a network
                            // request. Valid ones show the same placeholder on load or error.
                            if (Tools.verifyURL(imageUrl)) {
                                ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(mDynamicImages[i], R.drawable.default_img_background, R.drawable.default_img_background);
                                mImageLoader.get(imageUrl, imageListener);
                            } else {
                                mDynamicImages[i].setImageResource(R.drawable.default_img_background);
                            }
                        }
                        // Starts at len, so when there are three or more URLs this loop does
                        // nothing.
                        for (i = len; i < mDynamicImages.length; i++) {
                            mDynamicImages[i].setVisibility(View.GONE);
                        }
                        // Once the cache has produced a profile, a later network failure no longer
                        // brings up the failure screen.
                        mNoData = false;
                        if (mLoadingWidgetShow) {
                            hideLoadingWidget();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setRedDot() {
        boolean has = false;
        // stored as "gameId,gmId,true|false"
        String hasMessage = mAppDataHelper.getString("have_message_from_manager2", null);
        if (hasMessage != null) {
            // The value must split into exactly three parts and match the selected game and bound
            // manager with a "true" flag. For example, "5,k1,true" shows the dot for game 5 and
            // manager k1. The ",,false" written on opening the chat splits into three parts but
            // never matches.
            String[] data = hasMessage.split(",");
            if (data.length == 3) {
                int game = mAppDataHelper.getInt("select_game_id", 0);
                String kf = mAppDataHelper.getString("bind_gm_id", "");
                if (data[0].equals(String.valueOf(game)) && data[1].equals(kf) && data[2].equals("true")) {
                    has = true;
                }
            }
        }
        if (has) {
            mRedDotImageView.setVisibility(View.VISIBLE);
        } else {
            mRedDotImageView.setVisibility(View.GONE);
        }
    }

    /**
     * The network refresh. doInBackground fetches and parses on a worker thread, and onPostExecute
     * caches and renders on the main thread. It can also show the failure screen.
     */
    class GetGmProfileTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            String url = AppDataHelper.getInstance(MyGmProfileActivity.this).getString("chat_url", null);
            String gmid = AppDataHelper.getInstance(MyGmProfileActivity.this).getString("bind_gm_id", null);
            String sid = AppDataHelper.getInstance(MyGmProfileActivity.this).getString("sid", "");
            JSONObject object = new JSONObject();
            String data = "";
            try {
                object.put("account", AppDataHelper.getInstance(MyGmProfileActivity.this).getString("account", ""));
                // The account is sent as JSON, encrypted with RC4, Base64-encoded and then
                // URL-encoded, so it can sit in a query parameter.
                byte[] eData = RC4Utils.encryptData(object.toString().getBytes(), Tools.getRC4Key(MyGmProfileActivity.this));
                String base64Data = Base64Utils.encode(eData);
                data = Tools.getURLCode(base64Data, "UTF-8");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Boolean b;
            // Without a chat URL or bound manager no request is made and the result is false,
            // which shows the failure screen if nothing was cached.
            if (url != null && gmid != null) {
                StringBuilder sb = new StringBuilder(url);
                // The stored chat URL is used directly as a prefix, so it must already end with a
                // query separator. For example, game 12 and manager "k1" produce
                // "...action=getKfList&game=12&kf=k1&sid=...&data=...".
                sb.append("action=getKfList&game=%d&kf=%s&sid=%s&data=%s");
                int gameid = Tools.getSelectedGameItem(MyGmProfileActivity.this).id;
                url = String.format(sb.toString(), gameid, gmid, sid, data);
                String jsonString = HttpHelper.doGetRequest(url);
                if (jsonString != null) {

                    try {
                        LogHelper.i(TAG, jsonString);
                        JSONObject jsonObj = new JSONObject(jsonString);
                        JSONArray list = jsonObj.getJSONArray("data");
                        // Only the first entry of the "data" array is used. An empty array throws
                        // here and is reported as failure.
                        JSONObject obj = list.getJSONObject(0);
                        // Assigned on the worker thread and read in onPostExecute, which runs only
                        // after doInBackground has finished.
                        mGmProfile = new GmProfile(obj);
                        String status = obj.optString("onlineStatus");
                        // The server's "onlineStatus" is saved here, before any push message
                        // arrives.
                        VIPChatUtil.saveManagerStatus(MyGmProfileActivity.this, status);
                        b = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        b = false;
                    }
                } else {
                    b = false;
                }
            } else {
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                String value = mGmProfile.getJsonString();
                // Writes the fresh profile under its manager id so the next getDataFromDb can show
                // it without waiting for the network.
                Tools.insertOrReplaceCommon(getApplicationContext(), mGmProfile.gmid, value);
                int gameId = mAppDataHelper.getInt("select_game_id", 0);
                String account = mAppDataHelper.getString("account", "");
                // Stored as "account,gameId,avatarUrl", so readers can check that the avatar
                // belongs to the current account and game.
                AppDataHelper.getInstance(MyGmProfileActivity.this).putString("account_gameid_gm_avatar_url", account + "," + gameId + "," + mGmProfile.avatarUrl);

                // The extra true argument distinguishes this network-driven update from the
                // cache-driven setData call in getDataFromDb.
                mGmProfileView.setData(mGmProfile, true);
                mBriefTv.setText(mGmProfile.brief);
                int len = 0;
                if (mGmProfile.imageUrls != null) {
                    len = mGmProfile.imageUrls.length;
                }
                int i;
                for (i = 0; i < len && i < mDynamicImages.length; i++) {
                    String imageUrl = Tools.convertToCropImgUrl(mGmProfile.imageUrls[i], 140, 120);
                    mDynamicImages[i].setVisibility(View.VISIBLE);
                    if (Tools.verifyURL(imageUrl)) {
                        ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(mDynamicImages[i], R.drawable.default_img_background, R.drawable.default_img_background);
                        mImageLoader.get(imageUrl, imageListener);
                    } else {
                        mDynamicImages[i].setImageResource(R.drawable.default_img_background);
                    }
                }
                for (i = len; i < mDynamicImages.length; i++) {
                    mDynamicImages[i].setVisibility(View.GONE);
                }
                mNoData = false;
                if (mLoadingWidgetShow) {
                    hideLoadingWidget();
                }
            }
            // Reached on failure, or on success if nothing ever rendered. Because success clears
            // mNoData just above, the failure screen appears only when neither cache nor network
            // has produced data.
            if (mNoData) {
                showLoadingWidget();
                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.showStateImage();
                mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                mLoadingWidget.setText(getString(R.string.loading_fail));
                mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Retries only on touch-down, and consumes every touch event so taps do
                        // not pass through to the body underneath.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            loadGmProfile(true);
                        }
                        return true;
                    }

                });
            }

            super.onPostExecute(result);
        }

    }

    class CallPhoneTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Sends the same encrypted account parameter as the profile request. It is built with
            // the application context as the key source.
            String game = String.valueOf(mAppDataHelper.getInt("select_game_id", 0));
            String sid = mAppDataHelper.getString("sid", "");
            String data = null;

            try {
                JSONObject json = new JSONObject();
                json.put("account", mAppDataHelper.getString("account", ""));

                byte[] encryptedData = RC4Utils.encryptData(json.toString().getBytes(), Tools.getRC4Key(getApplicationContext()));
                data = Tools.getURLCode(Base64Utils.encode(encryptedData), "UTF-8");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return HttpHelper.doGetRequest(VIPUrlHelper.getCallPhoneUrl(MyGmProfileActivity.this, sid, data, game));
        }

        @Override
        protected void onPostExecute(String result) {

            // The dialog may already be gone, for example after the activity is torn down, so
            // cancelling is guarded.
            try {
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null response only dismisses the dialog, with no toast. A non-200 code or
            // unparsable JSON shows the failure toast.
            if (result != null) {
                LogHelper.i(TAG, result);
                try {
                    JSONObject resultObject = new JSONObject(result);
                    if (resultObject.optInt("code") == 200) {
                        String phone = resultObject.optString("phone");
                        // ACTION_CALL dials immediately rather than opening the dialer. This needs
                        // the platform's phone-call permission.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                        startActivity(intent);
                    } else {
                        new ToastNormal(MyGmProfileActivity.this, getResources().getString(R.string.call_phone_fail), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    new ToastNormal(MyGmProfileActivity.this, getResources().getString(R.string.call_phone_fail), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }

    }

}
