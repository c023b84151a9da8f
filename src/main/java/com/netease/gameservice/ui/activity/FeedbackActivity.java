/*
 * Collects a user's feedback text, sends it to a feedback URL read from stored app data on a
 * background thread, and reports the outcome back on the UI thread. A non-empty submit shows a
 * loading dialog and starts a worker that builds a JSON string, appends an account or login token,
 * encodes it and issues a GET. The worker reports through a Handler message whose what is 1 for
 * success and 0 for every failure kind. The handler closes the dialog and shows a toast, and on
 * success it also clears the text and finishes the activity.
 */
package com.netease.gameservice.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "FeedbackActivity";

    /**
     * back button in title bar.
     */
    private LinearLayout mBackBtn;

    /**
     * submit button, to start send request to server.
     */
    private Button mSubmitBtn;

    /**
     * edit text view, for user to input feedback.
     */
    private EditText mAdviceEt;

    /**
     * dialog for feedback
     */
    private Dialog mFeedbackDialog;

    /**
     * handler for feedback request
     */
    private FeedbackHandler mFeedbackHandler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_layout);

        initView();
        setListener();

        // Created on the main thread inside onCreate, so its messages are handled on the UI
        // looper; the worker reads this field, and no click can arrive before onCreate returns.
        mFeedbackHandler = new FeedbackHandler(this);

        LogHelper.i(TAG, "=============>onCreate");
    }

    /**
     * init component for ui
     */
    private void initView() {
        TextView titleBack = (TextView) findViewById(R.id.titlebar_title);
        titleBack.setText(R.string.feedback);
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);

        mSubmitBtn = (Button) findViewById(R.id.btn_feedback_submit);

        mAdviceEt = (EditText) findViewById(R.id.et_feedback_opinion);

    }

    /**
     * set onClickListener to back and submit btn
     */
    private void setListener() {
        mBackBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
    }

    /**
     * click event
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_feedback_submit:
                submitOnClick();
                break;
            case R.id.titlebar_back_btn:
                onBackPressed();

                break;

        }

    }

    /**
     * submit feedback.
     */
    private void submitOnClick() {
        // Only zero-length text is rejected here; whitespace-only input passes and is sent.
        if (mAdviceEt.getText().toString().isEmpty()) {
            Commons.toast(FeedbackActivity.this, getResources().getString(R.string.feedback_empty_hint), Toast.LENGTH_SHORT);
        } else {
            // A failure to build or show the dialog is logged and swallowed so the request still
            // goes out; mFeedbackDialog may then still be null, which is why the handler guards
            // its cancel.
            try {
                mFeedbackDialog = DialogWithProgressbar.createLoadingDialog(this, getResources().getString(R.string.feedback_submitting));
                mFeedbackDialog.show();
            } catch (Exception e) {
                LogHelper.i(TAG, "fail to show dialog");
            }
            // Each accepted tap starts its own worker thread, passing the activity as the Context
            // for stored-setting lookups.
            Thread feedbackThread = new Thread(new FeedbackRunnable(FeedbackActivity.this));
            feedbackThread.start();
        }
    }

    /**
     * A Runnable, used in an new thread to do main task for feedback,
     * including, assemble data and send request to CMs.
     */
    class FeedbackRunnable implements Runnable {
        /**
         * Used only to reach AppDataHelper for the account, token and URL settings.
         */
        private Context context = null;

        public FeedbackRunnable(final Context context) {
            this.context = context;
        }

        public void run() {
            // The advice text, platform and screen resolution are serialized together by
            // Commons.getJsonStr into the detail payload.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("advice", mAdviceEt.getText().toString());
            map.put("os", "android");
            map.put("other", Commons.getScreenResolution(getApplicationContext()));
            String jsonStr = Commons.getJsonStr(map);

            // get urs account from local, falling back to the login token
            String urs = AppDataHelper.getInstance(context).getString("account", null);
            // When the account setting is absent or empty, the login token is sent in its place.
            if(urs==null || urs.isEmpty()){
                urs = AppDataHelper.getInstance(context).getString("loginToken", null);
            }

            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(jsonStr);
            // The "&urs=" part is appended to the JSON text before encoding, so it becomes part of
            // the single string passed to getURLCode rather than a separate query parameter.
            if (urs != null && urs.length() > 0) {
                strBuilder.append("&urs=").append(urs);
            }
            jsonStr = Commons.getURLCode(strBuilder.toString(), "UTF-8");

            // One message is obtained up front, and every branch below sets what and sends it
            // exactly once.
            Message msg = mFeedbackHandler.obtainMessage();
            String url = AppDataHelper.getInstance(context).getString("cms_feedback", null);
            // If the stored URL fails verification, for example because the setting is missing, no
            // request is made and 0 is reported.
            if (Commons.verifyURL(url)) {
                strBuilder = new StringBuilder();
                strBuilder.append(url).append("?detail=").append(jsonStr);
                Log.i(TAG, url);
                String response = HttpHelper.doHttpGet(strBuilder.toString());
                // A null or empty body counts as failure without any parsing.
                if (response == null || response.isEmpty()) {
                    msg.what = 0;
                    mFeedbackHandler.sendMessage(msg);
                } else {
                    try {
                        JSONObject resultJson = new JSONObject(response);
                        int code = resultJson.getInt("code");
                        // Only a code of exactly 200 counts as success; any other code, a non-JSON
                        // body or a missing integer code all map to 0.
                        if (code == 200) {
                            msg.what = 1;
                            mFeedbackHandler.sendMessage(msg);
                        } else {
                            msg.what = 0;
                            mFeedbackHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        msg.what = 0;
                        mFeedbackHandler.sendMessage(msg);
                    }
                }
            } else {
                msg.what = 0;
                mFeedbackHandler.sendMessage(msg);
            }
        }
    }

    /**
     * handler for feedback request,
     * used to handle the response of server.
     */
    static class FeedbackHandler extends Handler {
        /**
         * Held weakly so a pending reply does not keep a closed activity alive; a cleared
         * reference makes handleMessage drop the message.
         */
        WeakReference<FeedbackActivity> mWeakReference;

        public FeedbackHandler(FeedbackActivity activity) {
            mWeakReference = new WeakReference<FeedbackActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // the activity may already be gone when the response arrives
            if (mWeakReference.get() == null) {
                super.handleMessage(msg);
                return;
            }
            try {
                // Guarded because mFeedbackDialog can be null when dialog creation failed.
                mWeakReference.get().mFeedbackDialog.cancel();
            } catch (Exception e) {
                LogHelper.i(TAG, "fail to cancel dialog");
            }

            // Every failure kind, including a bad URL and a non-200 code, shows the same
            // network_failed toast and leaves the text in place for a retry.
            if (msg.what == 1) {
                mWeakReference.get().mAdviceEt.setText("");
                Commons.toast(mWeakReference.get(), mWeakReference.get().getResources().getString(R.string.feedback_succeed), Toast.LENGTH_SHORT);
                mWeakReference.get().finish();
            } else {
                Commons.toast(mWeakReference.get(), mWeakReference.get().getResources().getString(R.string.network_failed), Toast.LENGTH_SHORT);
            }
            super.handleMessage(msg);
        }
    }

}
