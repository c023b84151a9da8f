/*
 * Shows one gift bag passed in the launching intent and lets a logged-in user view, claim or draw
 * a code for it, depending on the "action" extra. onCreate builds the dialogs and the image
 * loader, then initGiftBag fills in the text, the icon and the button label for that action. A
 * button tap either shows the stored code or runs GetLibaoCodeTask, which sends an encrypted
 * account payload and passes the JSON reply to showGiftbagCode or getGiftbagFailed. Both of those
 * reuse one dialog, mPopupWindow, and mCurrentAction changes from GET_CODE to CODE_BOX after a
 * successful claim. Users who are not logged in get a prompt that opens LoginActivity.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GiftBagItem;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.ui.widget.SecurityCodeView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.CharacterWidthUtils;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.VerifyUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameGiftBagDetailActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = "GameGiftBagDetailActivity";
    /**
     * Read from the "giftbag_item" parcelable extra; when it is absent, initGiftBag is skipped and
     * the screen keeps its layout defaults.
     */
    private GiftBagItem mGiftbagItem;
    private TextView mGiftTextView;
    private LinearLayout mBodyLayout;
    private RelativeLayout mRuleTipsButton;

    /**
     * One dialog, created once in onCreate, serves both a fetched code and a failure message, so
     * each caller must set the copy button's visibility itself before showing it.
     */
    private Dialog mPopupWindow;

    private DialogNormal mNormalDialog;
    /**
     * Created only for GET_CODE and PICK_CODE in initGiftBag; CODE_BOX never needs it because that
     * path shows the stored code without a request.
     */
    private Dialog mProgressDialog;

    private ImageLoader mImageLoader;
    /**
     * Taken from the "action" extra; getInt returns 0 when the key is missing, and 0 matches no
     * case, so the main button then does nothing.
     */
    private int mCurrentAction;

    /**
     * Action codes: 1 shows a code the user already holds, 2 claims a new code, 3 draws a code
     * from the shared pool.
     */
    private static final int CODE_BOX = 1;
    private static final int GET_CODE = 2;
    private static final int PICK_CODE = 3;

    /**
     * The code shown and copied; set from the item's libao_code for CODE_BOX and replaced by each
     * successful server reply.
     */
    private String mGiftbagCode;

    private List<Bitmap> mBitmaps;

    private Animation mAnimShow;    
    private Animation mAnimHide;  

    private boolean mShowing;
    private RelativeLayout mMainLayout;
    private SecurityCodeView mSecurityCodeView;
    /**
     * Fetch count from the last reply's fetch_count; -1 until the first successful reply, which
     * keeps the count label hidden.
     */
    private int mFetchCount = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_giftbag_detail_layout);
        mMainLayout = (RelativeLayout) findViewById(R.id.content_view);
        mBodyLayout = (LinearLayout) findViewById(R.id.giftbag_detail_body_layout);
        mGiftTextView = (TextView) findViewById(R.id.giftbag_detail_text);
        // A scrolling movement method lets long gift content scroll inside the TextView itself
        // rather than in a parent scroll view.
        mGiftTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.get_gift_bag_btn).setOnClickListener(this);
        mRuleTipsButton = (RelativeLayout)findViewById(R.id.titlebar_right_2);
        mRuleTipsButton.setVisibility(View.VISIBLE);
        mRuleTipsButton.setOnClickListener(this);
        findViewById(R.id.titlebar_right_2_image).
            setBackgroundResource(R.drawable.giftbag_tips_button_pressed);

        mPopupWindow = new Dialog(this,R.style.NoTitleDialog);
        mPopupWindow.setContentView(R.layout.game_giftbag_popupwindow);

        //init normal dialog
        mNormalDialog = new DialogNormal(this, R.style.NoTitleDialog);
        // Right button opens LoginActivity; login is rechecked on every tap through the "isLogin"
        // flag, so after the user logs in and returns, the next tap proceeds.
        mNormalDialog.setData("提示", "\u767b\u5f55\u5373\u53ef\u9886\u53d6\uff0c\u767b\u5417\uff1f"
                , "取消", "确定");
        mNormalDialog.mLeftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mNormalDialog.dismiss();
            }
        });

        mNormalDialog.mRightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mNormalDialog.dismiss();
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(GameGiftBagDetailActivity.this, LoginActivity.class));
                startActivity(intent);
            }
        });

        RequestQueue requestQueue = ((GameServiceApplication) 
                getApplicationContext()).getVolleyRequestQueue();
        // The loader shares the application-wide Volley queue and the LRU image cache.
        mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(this));

        Intent intent = getIntent();
        if (intent != null) {
            // getExtras() returns null for an intent with no extras, which throws here; the catch
            // only logs, so mCurrentAction stays 0 while mGiftbagItem may already be set.
            try {
                mGiftbagItem = (GiftBagItem) intent.getParcelableExtra("giftbag_item");
                mCurrentAction = intent.getExtras().getInt("action");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mGiftbagItem != null) {
            initGiftBag();
        }
    }

    private void initGiftBag() {
        // The item's content field is overwritten with the normalized text, so later reads see the
        // converted version.
        mGiftbagItem.content = CharacterWidthUtils.replaceChWithEn(mGiftbagItem.content);
        mGiftTextView.setText(mGiftbagItem.content);
        ((TextView) findViewById(R.id.giftbag_detail_title)).setText(mGiftbagItem.title);
        ((TextView) findViewById(R.id.giftbag_detail_valid_time)).setText(mGiftbagItem.over_time);
        RoundedImageView imageView = (RoundedImageView) findViewById(R.id.giftbag_detail_image);
        ImageListener listener = ImageLoader.getImageListener(imageView, 
                R.drawable.default_icon_background, R.drawable.default_icon_background);
        int size = getResources().getDimensionPixelSize(R.dimen.giftbag_icon_size);
        // The icon URL is rewritten to a scaled square image at the icon's pixel size; if the
        // result fails verifyURL, the default drawable is shown and no request is made.
        mGiftbagItem.icon = Commons.convertToScaledImgUrl(mGiftbagItem.icon, size, size);
        if (Commons.verifyURL(mGiftbagItem.icon)) {
            mImageLoader.get(mGiftbagItem.icon, listener);
        } else {
            imageView.setImageResource(R.drawable.default_icon_background);
        }

        switch (mCurrentAction) {
            case CODE_BOX:
                mGiftbagCode = mGiftbagItem.libao_code;
                ((Button)findViewById(R.id.get_gift_bag_btn)).setText("\u67e5\u770b\u793c\u5305");
                ((TextView) findViewById(R.id.titlebar_title)).setText("我的");
                break;
            case GET_CODE:
                ((TextView) findViewById(R.id.titlebar_title)).setText("领号");
                // With remain_count 0 the button is labelled as ended and made unclickable, so the
                // claim request is never started.
                if (mGiftbagItem.remain_count == 0) {
                    Button btn = (Button)findViewById(R.id.get_gift_bag_btn);
                    btn.setText("已结束");
                    btn.setClickable(false);
                } else {
                    ((Button)findViewById(R.id.get_gift_bag_btn)).setText("领取礼包");
                }
                mProgressDialog = DialogWithProgressbar.createLoadingDialog(GameGiftBagDetailActivity.this,
                	"\u6b63\u5728\u9886\u53f7");
                break;
            case PICK_CODE:
                ((TextView) findViewById(R.id.titlebar_title)).setText("淘号");
                ((Button)findViewById(R.id.get_gift_bag_btn)).setText("开始淘号");
                mProgressDialog = DialogWithProgressbar.createLoadingDialog(GameGiftBagDetailActivity.this,
                	"\u6b63\u5728\u6dd8\u53f7");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_gift_bag_btn:
                // Login state is read on every tap rather than cached, so a login made in between
                // takes effect immediately.
                if (AppDataHelper.getInstance(this).getBoolean("isLogin", false)) {
                    switch (mCurrentAction) {
                        case CODE_BOX:
                            showGiftbagCode();
                            break;
                        case GET_CODE:
                            // The task is started before the dialog is shown; onPostExecute
                            // cancels the dialog in every case. The isFinishing guard avoids
                            // showing a dialog on a closing window.
                            new GetLibaoCodeTask().execute();
                            if (!isFinishing()) {
                                mProgressDialog.show();
                            }
                            break;
                        case PICK_CODE:
                            new GetLibaoCodeTask().execute();
                            if (!isFinishing()) {
                                mProgressDialog.show();
                            }
                            break;
                        default:
                    }
                } else {
                    mNormalDialog.show();
                }
                break;
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.titlebar_right_2:
                // A fresh rules dialog is built on each tap, with its button bar hidden and its
                // text left-aligned.
                DialogNormal dialog = new DialogNormal(GameGiftBagDetailActivity.this, R.style.NoTitleDialog);
                dialog.setData("规则说明", "领号，领取的礼包100%有效。\n\n礼包被领光，"
                        + "2小时后进入淘号。\n\n淘号，礼包码不一定有效，先用先得。", null, null);
                dialog.mButtonLayout.setVisibility(View.GONE);
                dialog.setContentGravity(android.view.Gravity.LEFT);
                dialog.show();
                break;
            
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private class GetLibaoCodeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPostExecute(String jsonString) {
            // The dialog is cancelled first so it is never left open, then the method stops if the
            // activity is closing, because the popup and toast below need a live window.
            mProgressDialog.cancel();
            if (isFinishing()) {
                return;
            }
            if (jsonString != null) {
                try {
                    LogHelper.d(TAG, jsonString);
                    JSONObject obj = new JSONObject(jsonString);
                    // optString returns "" for a missing key, so an absent or empty libao_code
                    // counts as a failure and falls through to the status mapping.
                    String code = obj.optString("libao_code");
                    int count = obj.optInt("fetch_count");
                    if (code.length() != 0) {
                        mGiftbagCode = code;
                        mFetchCount = count;
                        showGiftbagCode();
                        // After a claim succeeds, the action becomes CODE_BOX so the next tap
                        // reshows mGiftbagCode instead of requesting again; PICK_CODE stays as it
                        // is so drawing again remains possible.
                        if (mCurrentAction == GET_CODE) {
                            mCurrentAction = CODE_BOX;
                            ((Button)findViewById(R.id.get_gift_bag_btn)).setText("查看礼包");
                        }
                    } else {
                        String errorMsg = obj.optString("status");
                        // The two server statuses handled here get their own messages; any other
                        // status, including an empty one, gets the generic retry message.
                        if (errorMsg.compareTo("已经领取过了") == 0) {
                            errorMsg = "您其他账号已领过此礼包╮(╯3╰)╭";
                        } else if (errorMsg.compareTo("领光") == 0) {
                            errorMsg = "小手一慢,礼包被领光了╮(╯3╰)╭";
                        } else {
                            errorMsg = "手抖没领到，请再试一次╮(╯3╰)╭";
                        }
                        getGiftbagFailed(errorMsg);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged; the dialog is already cancelled, so the user
                    // sees no message.
                    e.printStackTrace();
                }
            } else {
                // A null result means the request failed or threw in doInBackground.
                new GSToast(GameGiftBagDetailActivity.this, "网络不给力> <", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... parms) {
            try {
                // Fixed 300 ms pause before the request is built; an interrupt only logs and the
                // request still goes ahead.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String request = null;
            JSONObject json = new JSONObject();
            AppDataHelper dataHelper = AppDataHelper.getInstance(GameGiftBagDetailActivity.this);
            try {
                // Payload is {"account": stored account, or "" if none}; it is RC4-encrypted with
                // the app key, Base64-encoded, URL-encoded as UTF-8, then given with the item id
                // and stored sid to CMSHelper to build the GET URL.
                json.put("account", dataHelper.getString("account", ""));
                byte[] encryptedData = RC4Utils.encryptData(json.toString().getBytes(), 
                                Commons.getRC4Key(getApplicationContext()));
                String data = Commons.getURLCode(Base64Utils.encode(encryptedData), "UTF-8");
                String sid = dataHelper.getString("sid", "");
                request = CMSHelper.getLibaoCode(GameGiftBagDetailActivity.this, mGiftbagItem.id, data, sid);
                return HttpHelper.doHttpGet(request);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any exception falls through to null, which onPostExecute reports as a network
            // problem.
            return null;
        }

    }

    private void showGiftbagCode() {
        // The dialog is 80% of the body layout's current width, for example a 600 px body gives a
        // 480 px dialog; its height wraps the content.
        mPopupWindow.getWindow().setLayout((int)(mBodyLayout.getWidth() * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        TextView codeTextView = (TextView) mPopupWindow.findViewById(R.id.giftbag_code_textview);
        codeTextView.setText(mGiftbagCode);
        Button copyButton = (Button) mPopupWindow.findViewById(R.id.giftbag_window_copy);
        // Made visible again here because getGiftbagFailed hides it on the same dialog.
        copyButton.setVisibility(View.VISIBLE);
        copyButton.setOnClickListener(new OnClickListener() {

            @SuppressLint("NewApi") @SuppressWarnings("deprecation")
            @Override
            public void onClick(View arg0) {
                // API 11 and later use ClipData; older versions use the text clipboard. The
                // listener reads mGiftbagCode at click time, so it copies the latest code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, mGiftbagCode));
                } else {
                    android.text.ClipboardManager clipboard = (android.text.
                    		ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(mGiftbagCode);
                } 
                new GSToast(GameGiftBagDetailActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
            }
        });
        // Only PICK_CODE gets the draw-again button: it closes the popup, shows the loading dialog
        // and starts a new task, whose result reopens this popup.
        if (mCurrentAction == PICK_CODE) {
            Button pickAgainButton = (Button) mPopupWindow.findViewById(R.id.giftbag_pick_again);
            pickAgainButton.setVisibility(View.VISIBLE);
            pickAgainButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                    if (!isFinishing()) {
                        mProgressDialog.show();
                    }
                    new GetLibaoCodeTask().execute();
                }
            });
            // The count label appears only after a reply has set mFetchCount; for example,
            // fetch_count 3 shows a count of 3. A reply without the key gives 0 through optInt.
            if (mFetchCount >= 0) {
                TextView fetchCountTextView = (TextView) mPopupWindow.findViewById(R.id.fetch_count_textview);
                fetchCountTextView.setVisibility(View.VISIBLE);
                fetchCountTextView.setText("已被获取" + mFetchCount + "次");
            }
        }
        mPopupWindow.show();
    }

    private void getGiftbagFailed(String status) {
        // Reuses the code popup at the same 80% width, putting the status message in the code view
        // and hiding the copy button.
        mPopupWindow.getWindow().setLayout((int)(mBodyLayout.getWidth() * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        TextView codeTextView = (TextView) mPopupWindow.findViewById(R.id.giftbag_code_textview);
        codeTextView.setText(status);
        Button copyButton = (Button) mPopupWindow.findViewById(R.id.giftbag_window_copy);
        copyButton.setVisibility(View.GONE);
        mPopupWindow.show();
    }

    private void showVerifyView() { 

        // A new verify view is added to the main layout each time; the previous mShowing value is
        // passed in before the flag is set to true.
        mSecurityCodeView = VerifyUtils.getVerifyView(this);
        mMainLayout.addView(mSecurityCodeView);
        VerifyUtils.showVerifyView(mSecurityCodeView, mShowing, this);
        mShowing = true;
        return;
    }

    // 隐藏验证窗
    private void hideVerifyView() {
        // Works on the mSecurityCodeView created by showVerifyView, so it must follow that call;
        // after the hide call the view is detached and the flag cleared.
        VerifyUtils.hideVerifyView(mSecurityCodeView, this);
        mMainLayout.removeView(mSecurityCodeView);
        mShowing = false;
    }
}
