/*
 * Collects a user's feedback text and submits it to a configured address on a worker thread, then
 * reports the outcome on the UI. A submit click checks that the text is not empty, shows a loading
 * dialog and starts FeedbackRunnable. The runnable builds a JSON payload, adds an account or login
 * token, and sends a GET request to the stored "cms_feedback" address. It sends what=1 when the
 * reply's code is 200 and what=0 for every other outcome. FeedbackHandler, created in onCreate
 * before any click can arrive, closes the dialog and shows the result.
 */
package com.netease.gameservice.ui;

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
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener

{

    private final static String TAG = "FeedbackActivity";

    private LinearLayout mBackBtn;
    private Button mSubmitBtn;
    private EditText mAdviceEt;
    private Dialog mFeedbackDialog;

    /**
     * The worker thread posts its single result through this handler, which holds the activity
     * only weakly.
     */
    private FeedbackHandler mFeedbackHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)

    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback_layout);

        initView();

        setListener();

        // A no-argument Handler binds to the looper of the creating thread, here the main thread,
        // so handleMessage may touch views.
        mFeedbackHandler = new FeedbackHandler(this);

        LogHelper.i(TAG, "=============>onCreate");
    }

    private void initView()

    {
        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.feedback);
        mBackBtn = ((LinearLayout) findViewById(R.id.titlebar_back_btn));
        mSubmitBtn = (Button) findViewById(R.id.btn_feedback_submit);
        mAdviceEt = (EditText) findViewById(R.id.et_feedback_opinion);
    }

    private void setListener()

    {
        mBackBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)

    {
        switch (v.getId())

        {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.btn_feedback_submit:
                submitOnClick();
                break;
            default:
                break;
        }
    }

    private void submitOnClick()

    {

        // Only an exactly empty string is rejected; text made only of spaces is still submitted.
        if (mAdviceEt.getText().toString().isEmpty())

        {
            Tools.toast(FeedbackActivity.this, getResources().getString(R.string.feedback_empty_hint), Toast.LENGTH_SHORT);

        }

        else

        {
            // If the dialog cannot be built or shown, the error is only logged and the request is
            // still sent, with no progress indicator.
            try {
                mFeedbackDialog = DialogWithProgressbar.createLoadingDialog(FeedbackActivity.this, getResources().getString(R.string.feedback_submitting));
                mFeedbackDialog.show();
            }
            catch (Exception e)
            {
                LogHelper.i(TAG, "fail to show dialog");
            }

            Thread feedbackThread = new Thread(new FeedbackRunnable(this));

            feedbackThread.start();

        }

    }

    /**
     * Declared as an inner class so it reads mAdviceEt and mFeedbackHandler from the enclosing
     * activity.
     */
    class FeedbackRunnable implements Runnable

    {

        private Context context;

        public FeedbackRunnable(Context context)

        {
            this.context = context;
        }

        @Override
        public void run()

        {
            Map<String, Object> map = new HashMap<>();
            // The text is read here on the worker thread, so it is whatever the field holds when
            // the thread runs.
            map.put("advice", mAdviceEt.getText().toString());
            map.put("os", "android");
            map.put("other", Tools.getScreenResolution(getApplicationContext()));

            String feedbackJson = Tools.getJsonStr(map);

            // Falls back to "loginToken" when "account" is missing or empty; if both are absent,
            // no urs pair is added.
            String urs = AppDataHelper.getInstance(context).getString("account", null);
            if (urs==null || urs.isEmpty()) {
                urs = AppDataHelper.getInstance(context).getString("loginToken", null);
            }

            // For example, a payload {...} with account abc becomes {...}&urs=abc, and
            // Tools.getURLCode is then applied to that whole string.
            StringBuilder strBulider = new StringBuilder();
            strBulider.append(feedbackJson);
            if (urs != null && urs.length() > 0)
                strBulider.append("&urs=").append(urs);
            feedbackJson = Tools.getURLCode(strBulider.toString(), "UTF-8");


            // One message is obtained up front and sent exactly once on each branch below.
            Message msg = mFeedbackHandler.obtainMessage();

            String feedbackUrl = AppDataHelper.getInstance(context).getString("cms_feedback", null);

            // An address rejected by Tools.verifyURL reports failure without making any request.
            if (!Tools.verifyURL(feedbackUrl))

            {
                msg.what = 0;
                mFeedbackHandler.sendMessage(msg);
            } else

            {
                StringBuilder url = new StringBuilder();
                // The result has the form base?detail=<processed payload>.
                url.append(feedbackUrl).append("?").append("detail=").append(feedbackJson);
                // The full URL carries the account or login token, so only the base address is logged
                Log.i(TAG, feedbackUrl);

                String result = HttpHelper.doGetRequest(url.toString());

                // A null or empty reply counts as failure.
                if (result == null || result.isEmpty()) {
                    msg.what = 0;
                    mFeedbackHandler.sendMessage(msg);
                } else {

                    try {
                        JSONObject feedback = new JSONObject(result);
                        // Only code 200 is success; a missing or non-integer "code" throws
                        // JSONException, which is also reported as failure.
                        int code = feedback.getInt("code");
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
            }
        }

    }

    /**
     * Declared static and holding the activity through a WeakReference, so a pending message does
     * not keep a finished activity strongly reachable.
     */
    static class FeedbackHandler extends Handler

    {

        WeakReference<FeedbackActivity> mWeakReference;

        public FeedbackHandler(FeedbackActivity activity)

        {
            mWeakReference = new WeakReference<FeedbackActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)

        {
            // The dialog may be null if creating it failed; any exception is logged and the result
            // is still handled.
            try {
                mWeakReference.get().mFeedbackDialog.cancel();
            }
            catch (Exception e)
            {
                LogHelper.i(TAG, "fail to cancel dialog");
            }
            // On success the text is cleared and the activity finishes; otherwise the activity
            // stays open so the same text can be resubmitted.
            if (msg.what == 1)
            {
                mWeakReference.get().mAdviceEt.setText("");
                Tools.toast(mWeakReference.get(),
                        mWeakReference.get().getResources().getString(R.string.feedback_succeed), Toast.LENGTH_SHORT);
                mWeakReference.get().finish();
            }
            else {
                Tools.toast(mWeakReference.get(), mWeakReference.get().getResources().getString(R.string.network_failed),
                        Toast.LENGTH_SHORT);
            }
            super.handleMessage(msg);
        }
    }
}
