/*
 * Shows the profile of the user's bound game manager. On create it draws a cached JSON copy kept
 * in a local store under the manager id; on every resume a background task fetches a fresh copy
 * over HTTP, caches it and redraws. A full-screen loading widget hides the body until one of these
 * sources succeeds; if neither does, the widget switches to a failure state that retries on touch.
 * A broadcast receiver takes pushed status messages and updates the header, and stored preference
 * strings decide whether the call row and the unread-message red dot appear. The rows open the
 * photo or chat screens with the profile JSON, or ask the server for a phone number and start a
 * call.
 */
package com.netease.gameservice.ui.activity;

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

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GmProfile;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.GmProfileView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.StatisticsUtils;
import com.netease.gameservice.util.VIPChatUtils;
import com.netease.gameservice.util.VIPUrlHelper;
import com.netease.pushservice.core.ServiceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGmProfileActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MyGmProfileActivity.class.getSimpleName();
    /**
     * Current profile, set from the cache by getDataFromDb and replaced by each successful fetch;
     * the photo and chat click handlers read its JSON.
     */
    private GmProfile mGmProfile;
    private GmProfileView mGmProfileView;
    /**
     * Three thumbnail slots; a profile's first three image URLs fill them and unused slots are
     * hidden.
     */
    private RoundedImageView mDynamicImages[];
    private TextView mBriefTv;
    private RelativeLayout mDynamicLayout;
    private RelativeLayout mSendMsgLayout;
    private RelativeLayout mCallLayout;
    private View mBottomDiviver;
    private LoadingWidget mLoadingWidget;
    private LinearLayout mBodyLayout;
    private LinearLayout mBottomLayout;
    /**
     * Whether the loading widget currently covers the body, so callers can skip showing it twice
     * and only hide it when it is up.
     */
    private boolean mLoadingWidgetShow;
    private ImageLoader mImageLoader;
    private boolean mNoData; // true indicates no data from server or db.
    private BroadcastReceiver mNotificationReceiver;
    private AppDataHelper mAppDataHelper;
    private ImageView mRedDotImageView;
    /**
     * Progress dialog shown while CallPhoneTask runs; that task's onPostExecute cancels it.
     */
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_gm_profile);
        mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
        // initView must run before getDataFromDb so the views exist, and initData must run first
        // because the image loader it builds draws the cached thumbnails; the network fetch itself
        // starts later, in onResume.
        initData();
        initView();
        getDataFromDb();
    }

    private void initData() {
        // Uses the application's shared Volley request queue and image cache rather than a private
        // one.
        mImageLoader = new ImageLoader(((GameServiceApplication) getApplication()).getVolleyRequestQueue(), ((GameServiceApplication) getApplication()).getImageCache());
        // Starts pessimistic: until the cache or the network fills the view, a finished fetch
        // shows the failure state.
        mNoData = true;
        mLoadingWidgetShow = false;
    }

    private void initView() {
        TextView titleTv = (TextView) findViewById(R.id.titlebar_title);
        titleTv.setText(getString(R.string.my_gm));
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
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
        mBottomDiviver = (View) findViewById(R.id.bottom_diviver);
        // The stored value is expected as "account,flag"; the call row and its divider are shown
        // only when the account part equals the current account and the flag is exactly "true",
        // e.g. "user1,true" for account "user1". Otherwise they keep their layout visibility.
        String hasPhone = mAppDataHelper.getString("account_hasphone", null);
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
        // The avatar URL is passed with an ";ImageList=" suffix holding the same URL, so the
        // viewer gets a one-image list.
        mGmProfileView.setOnAvatarClickListener(new GmProfileView.AvatarClickListener() {
            @Override
            public void OnClick(String url) {
                Intent intent = new Intent(MyGmProfileActivity.this, ImageViewerActivity.class);
                intent.putExtra("url", url + ";ImageList=" + url);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again after each return from the background; the null check keeps a second
        // receiver from being registered for the same instance.
        if (mNotificationReceiver == null) {
            setReceiver();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches without the spinner on every resume, so current content stays visible while the
        // profile refreshes after returning from the photo or chat screens; the red dot and status
        // are re-read from storage because the send row rewrites the red-dot value before opening
        // chat.
        loadGmProfile(false);
        setRedDot();
        setGmStatus();
    }

    @Override
    protected void onDestroy() {
        // Both cleanup calls share one try block: any exception is logged and swallowed so
        // super.onDestroy still runs, though a throw from the first call skips the unregister.
        try {
            ServiceManager ms = ServiceManager.getInstance();
            ms.removeEventHandler(this);
            unregisterReceiver(mNotificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void setReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("yxzs.163.com_G5");
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message_arrived_topic = intent.getStringExtra("topic");
                String message_arrived = intent.getStringExtra("message");
                LogHelper.i(TAG, "message topic-->" + message_arrived_topic);
                LogHelper.i(TAG, "message content-->" + message_arrived);
                // Only topics ending in "specify" are handled, and the message is acknowledged
                // before parsing. The payload is a JSON array whose first element holds
                // message.content, itself a JSON string; when that inner object's type is
                // "STATUS", its own content field is the new status text. Parse errors are logged
                // and the message is dropped.
                if (message_arrived_topic != null && message_arrived_topic.endsWith("specify")) {
                    // send ack.
                    ServiceManager ms = ServiceManager.getInstance();
                    ms.ackMessage(MyGmProfileActivity.this, "yxzs.163.com", message_arrived);
                    // parse content
                    try {
                        String innerMessage = new JSONArray(message_arrived)
                                .getJSONObject(0).getJSONObject("message").optString("content");
                        JSONObject messageObject = new JSONObject(innerMessage);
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
        registerReceiver(mNotificationReceiver, iFilter);
    }

    private void setGmStatus() {
        // The key joins game and manager ids, e.g. game 12 and manager "k3" give
        // "gameid_kfid_12_k3"; a missing game id becomes 0. A missing or empty entry leaves the
        // shown status unchanged.
        String gameId = String.valueOf(mAppDataHelper.getInt("select_game_id", 0));
        String kfId = mAppDataHelper.getString("bind_gm_id", "");
        String key = "gameid_kfid_" + gameId + "_" + kfId;
        String status = Commons.queryCommon(this, key);
        if (status != null && !status.isEmpty()) {
            mGmProfileView.setStatus(status);
        }
    }

    /**
     * With loadingImg true, as on the retry tap, the spinner covers the body before the fetch;
     * with false the fetch runs while the current content stays visible.
     */
    private void loadGmProfile(boolean loadingImg) {
        if (loadingImg) {
            showLoadingWidget();
            mLoadingWidget.hideStateImage();
            mLoadingWidget.showLoadingImage();
            mLoadingWidget.setText(getString(R.string.loading_text));
        }
        GetGmProfileTask task = new GetGmProfileTask();
        task.execute();
    }

    private void showLoadingWidget() {
        mLoadingWidget.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the body's layout space, so the page does not jump when
        // the loading widget is hidden again.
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.rlayout_gmprofile_dynamic:
                Intent intent = new Intent(this, ManagerDynamicActivity.class);
                // Both the photo and chat screens receive the whole profile as JSON under "value".
                intent.putExtra("value", mGmProfile.getJsonString());
                startActivity(intent);
                StatisticsUtils.logEvent("408", "写真集");
                break;
            case R.id.rlayout_gmprofile_send:
                // Overwrites the red-dot value with empty game and manager parts: ",,false" splits
                // into "", "" and "false", which setRedDot never matches, so the dot is hidden on
                // return.
                mAppDataHelper.putString("have_message_from_manager2", ",,false");
                Intent intent2 = new Intent(this, ManagerOnlineActivity.class);
                intent2.putExtra("value", mGmProfile.getJsonString());
                startActivity(intent2);
                StatisticsUtils.logEvent("406", "发消息");
                break;
            case R.id.rlayout_gmprofile_call:
                // The dialog is created after the task starts, but the task's onPostExecute runs
                // on the main thread and cannot cancel it before this handler returns, so it is
                // already shown by then.
                CallPhoneTask phoneTask = new CallPhoneTask();
                phoneTask.execute();
                mDialog = DialogWithProgressbar.createLoadingDialog(this, getResources().getString(R.string.call_phone_tips));
                mDialog.show();
                StatisticsUtils.logEvent("407", "打电话");
                break;
        }
    }

    /**
     * Fetches the bound manager's profile. Returns false when the chat URL or manager id is
     * missing, the HTTP call gives null, or the response has no usable data[0]; on success it sets
     * mGmProfile and saves the online status through VIPChatUtils.
     */
    class GetGmProfileTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean result;
            AppDataHelper appDataHelper = AppDataHelper.getInstance(MyGmProfileActivity.this);
            String chatUrl = appDataHelper.getString("chat_url", null);
            String gmId = AppDataHelper.getInstance(MyGmProfileActivity.this).getString("bind_gm_id", null);
            String sid = appDataHelper.getString("sid", "");
            JSONObject object = new JSONObject();
            // Stays empty if building the JSON fails, and the request is then sent with an empty
            // data field. Otherwise the account is wrapped as an "account" field, RC4-encrypted
            // with the app key, Base64-encoded and then URL-encoded.
            String data = "";
            try {
                object.put("account", appDataHelper.getString("account", ""));
                byte[] eData = RC4Utils.encryptData(object.toString().getBytes(), Commons.getRC4Key(MyGmProfileActivity.this));
                String base64Data = Base64Utils.encode(eData);
                data = Commons.getURLCode(base64Data, "UTF-8");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (chatUrl != null && gmId != null) {
                // The query is appended to chatUrl directly, so the stored URL must already end
                // with a separator such as "?" or "&".
                StringBuilder builder = new StringBuilder(chatUrl);
                builder.append("action=getKfList&game=%d&kf=%s&sid=%s&data=%s");
                // The game id for the query comes from the selected game item, not from the stored
                // "select_game_id" int used elsewhere in this class.
                int gameId = Commons.getSelectedGameItem(MyGmProfileActivity.this).id;
                String fullUrl = String.format(builder.toString(), gameId, gmId, sid, data);
                LogHelper.i(TAG, fullUrl);
                String jsonString = HttpHelper.doHttpGet(fullUrl);
                if (jsonString != null) {
                    try {
                        LogHelper.i(TAG, jsonString);
                        JSONObject jsonObj = new JSONObject(jsonString);
                        // Only the first entry of "data" is used; a missing or empty array throws
                        // JSONException here, which yields false.
                        JSONArray list = jsonObj.getJSONArray("data");
                        JSONObject obj = list.getJSONObject(0);
                        mGmProfile = new GmProfile(obj);
                        String status = obj.optString("onlineStatus");
                        VIPChatUtils.saveManagerStatus(MyGmProfileActivity.this, status);
                        result = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = false;
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // On success the profile JSON is cached under its manager id so the next onCreate can
            // draw it, and the avatar URL is stored as "account,gameId,url" for the current
            // account and game.
            if (aBoolean) {
                String value = mGmProfile.getJsonString();
                Commons.insertOrReplaceCommon(getApplicationContext(), mGmProfile.gmid, value);
                int gameId = mAppDataHelper.getInt("select_game_id", 0);
                String account = mAppDataHelper.getString("account", "");
                AppDataHelper.getInstance(MyGmProfileActivity.this).putString("account_gameid_gm_avatar_url", account + "," + gameId + "," + mGmProfile.avatarUrl);
                mGmProfileView.setData(mGmProfile, true);
                mBriefTv.setText(mGmProfile.brief);
                int loadedImageCount = 0;
                if (mGmProfile.imageUrls != null) {
                    loadedImageCount = mGmProfile.imageUrls.length;
                }
                // Bounded by both counts: five URLs fill all three slots and the next loop hides
                // none; one URL fills slot 0 and the next loop hides slots 1 and 2. Each URL is
                // turned into a 140 by 120 crop URL, and one that fails verification shows the
                // default drawable, which also serves as placeholder and error image.
                for (int i = 0; i < loadedImageCount && i < mDynamicImages.length; ++i) {
                    String imageUrl = Commons.convertToCropImgUrl(mGmProfile.imageUrls[i], 140, 120);
                    mDynamicImages[i].setVisibility(View.VISIBLE);
                    if (Commons.verifyURL(imageUrl)) {
                        ImageLoader.ImageListener listener = ImageLoader.getImageListener(mDynamicImages[i], R.drawable.default_img_background, R.drawable.default_img_background);
                        mImageLoader.get(imageUrl, listener);
                    } else {
                        mDynamicImages[i].setImageResource(R.drawable.default_img_background);
                    }
                }
                for (int i = loadedImageCount; i < mDynamicImages.length; ++i) {
                    mDynamicImages[i].setVisibility(View.GONE);
                }
                mNoData = false;
                // db has no data.
                if (mLoadingWidgetShow) {
                    hideLoadingWidget();
                }
            }
            // Reached after success and failure alike. A failed refresh over cached data leaves
            // mNoData false, so the cached view stays; only when neither source produced data does
            // the widget show the failure image, and any touch-down on it starts a fetch with the
            // spinner. The listener returns true, consuming every touch on the widget.
            if (mNoData) {
                showLoadingWidget();
                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.showStateImage();
                mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                mLoadingWidget.setText(getString(R.string.loading_fail));
                mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            MyGmProfileActivity.this.loadGmProfile(true);
                        }
                        return true;
                    }
                });
            }
            super.onPostExecute(aBoolean);
        }
    }

    private void getDataFromDb() {
        // onCreate calls this before any fetch, so the spinner is shown here and stays up if there
        // is no manager id, no cache entry or unparsable JSON, until the network task ends.
        if (!mLoadingWidgetShow) {
            showLoadingWidget();
            mLoadingWidget.hideStateImage();
            mLoadingWidget.showLoadingImage();
            mLoadingWidget.setText(getString(R.string.loading_text));
        }
        String gmid = AppDataHelper.getInstance(this).getString("bind_gm_id", null);
        if (gmid != null) {
            String value = Commons.queryCommon(getApplicationContext(), gmid);
            LogHelper.i(TAG, "db" + value);
            if (value != null) {
                try {
                    JSONObject object = new JSONObject(value);
                    // Same drawing steps as the fetch task's onPostExecute, except setData is
                    // called without its second argument.
                    mGmProfile = new GmProfile(object);
                    if (mGmProfile != null) {
                        mGmProfileView.setData(mGmProfile);
                        mBriefTv.setText(mGmProfile.brief);
                        int loadedImageCount = 0;
                        if (mGmProfile.imageUrls != null) {
                            loadedImageCount = mGmProfile.imageUrls.length;
                        }
                        for (int i = 0; i < loadedImageCount && i < mDynamicImages.length; ++i) {
                            String imageUrl = Commons.convertToCropImgUrl(mGmProfile.imageUrls[i], 140, 120);
                            mDynamicImages[i].setVisibility(View.VISIBLE);
                            if (Commons.verifyURL(imageUrl)) {
                                ImageLoader.ImageListener listener = ImageLoader.getImageListener(mDynamicImages[i], R.drawable.default_img_background, R.drawable.default_img_background);
                                mImageLoader.get(imageUrl, listener);
                            } else {
                                mDynamicImages[i].setImageResource(R.drawable.default_img_background);
                            }
                        }
                        for (int i = loadedImageCount; i < mDynamicImages.length; ++i) {
                            mDynamicImages[i].setVisibility(View.GONE);
                        }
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
        // The value is expected as "game,manager,flag"; the dot shows only when both ids match the
        // current selection and the flag is "true", e.g. "12,k3,true" with game 12 and manager
        // "k3". A missing or malformed value hides it.
        String hasMessage = mAppDataHelper.getString("have_message_from_manager2", null);
        boolean has = false;
        if (hasMessage != null) {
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
     * Sends the same encrypted account payload as the profile fetch to the URL built by
     * VIPUrlHelper, and hands the raw response, or null, to the main thread.
     */
    class CallPhoneTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String game = String.valueOf(mAppDataHelper.getInt("select_game_id", 0));
            String sid = mAppDataHelper.getString("sid", "");
            // Stays null if the encryption step throws, and is passed to the URL helper as it is.
            String data = null;
            try {
                JSONObject json = new JSONObject();
                json.put("account", mAppDataHelper.getString("account", ""));
                byte[] encrypt = RC4Utils.encryptData(json.toString().getBytes(), Commons.getRC4Key(MyGmProfileActivity.this.getApplicationContext()));
                data = Commons.getURLCode(Base64Utils.encode(encrypt), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String req = VIPUrlHelper.getCallPhoneUrl(MyGmProfileActivity.this, sid, data, game);
            String response = HttpHelper.doHttpGet(req);
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Closing the dialog is wrapped so a failure there cannot stop the response from
                // being handled.
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null response only closes the dialog. Code 200 dials the returned "phone" field
            // straight away with ACTION_CALL, which needs the CALL_PHONE permission; any other
            // code, or a body that is not JSON, shows the failure toast.
            if (s != null) {
                LogHelper.i(TAG, s);
                try {
                    JSONObject resultObject = new JSONObject(s);
                    int code = resultObject.optInt("code");
                    if (code == 200) {
                        String phone = resultObject.optString("phone");
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                        startActivity(intent);
                    } else {
                        new GSToast(MyGmProfileActivity.this, MyGmProfileActivity.this.getResources().getString(R.string.call_phone_fail), 0).show();
                    }
                } catch (JSONException e) {
                    new GSToast(MyGmProfileActivity.this, MyGmProfileActivity.this.getResources().getString(R.string.call_phone_fail), 0).show();
                    e.printStackTrace();
                }
            }
        }
    }
}
