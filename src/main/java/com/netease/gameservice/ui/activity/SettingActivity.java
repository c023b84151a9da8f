/*
 * Settings screen that loads stored preferences into its switches and labels, then writes each
 * user change straight back through the shared AppDataHelper. Clicks go through one onClick switch
 * to helpers for clearing the cache, checking the version, picking the forum image type, opening
 * the about page and logging out. Logout runs the server call on a new thread and posts a 1 or 0
 * result to a static Handler, which cancels the loading dialog, resets login preferences and hides
 * the logout row. onCreate must set mAppDataHelper before initView and initData read it, and
 * onResume must create the handler before a logout thread can post to it.
 */
package com.netease.gameservice.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.DownloadService;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogMenu;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.FileUtils;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.UpdateUtils;

import java.lang.ref.WeakReference;

/**
 * 设置主界面
 */

public class SettingActivity extends BaseActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "SettingActivity";

    private TextView mVersionTv;
    private LinearLayout mBackBtn;
    private ImageButton mAboutBtn;
    private RelativeLayout mSendRemindLayout;
    private RelativeLayout mAboutLayout;
    private RelativeLayout mClearCacheLayout;
    private RelativeLayout mVersionCheckLayout;
    private RelativeLayout mImageTypeRelativeLayout;
    private TextView mCacheTv;
    private ToggleButton mSendSwitchBtn;
    private ToggleButton mSoundSwitchBtn;
    private ToggleButton mShakeSwitchBtn;
    private LinearLayout mSendSettingLayout;
    private RelativeLayout mLineLayout;
    private TextView mImageTypeTextView;

    /**
     * Static so that the static LogoutHandler can hide this row without going through an activity
     * reference; every initView call reassigns it.
     */
    private static RelativeLayout mLogoutBtn;
    /**
     * Static for the same reason as mLogoutBtn; it is set in onCreate before any view setup reads
     * preferences.
     */
    private static AppDataHelper mAppDataHelper;
    /**
     * Non-null only after the version-check row has been tapped, which lets onStop tell whether
     * this screen started the download service.
     */
    private Intent mServiceIntent;


    /**
     * Loading dialog shown while logout runs; LogoutHandler cancels it when the result arrives.
     */
    private Dialog mLogoutDialog;
    /**
     * Recreated on every resume. The logout runnable reads this field at the moment it posts, so
     * it uses the newest instance.
     */
    private LogoutHandler mLogoutHandler;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_layout);

        // 初始化
        mAppDataHelper = AppDataHelper.getInstance(this);
        // initView runs first because both listener setups attach to the views it looks up.
        initView();
        initData();
        setOnClickListener();
        setOnCheckListener();

        LogHelper.i(TAG, "=============>onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each switch defaults to on when nothing has been stored yet.
        boolean isChecked = mAppDataHelper.getBoolean("notify", true);
        boolean isSoundChecked = mAppDataHelper.getBoolean("sound", true);
        boolean isShakeChecked = mAppDataHelper.getBoolean("vibrate", true);
        // The check listeners are already attached, so any setChecked call that changes a button's
        // state runs onCheckedChanged. Restoring the send switch can therefore run
        // onSendSwitchCheck, which rewrites sound and vibrate and shows or hides their rows before
        // the next two lines apply the stored sound and vibrate values.
        mSendSwitchBtn.setChecked(isChecked);
        mSoundSwitchBtn.setChecked(isSoundChecked);
        mShakeSwitchBtn.setChecked(isShakeChecked);

        //已登录显示注销功能
        if(!mAppDataHelper.getBoolean("isLogin", false)){
            // The logout row is visible only while the stored isLogin flag is true.
            mLogoutBtn.setVisibility(View.GONE);
        }else{
            mLogoutBtn.setVisibility(View.VISIBLE);
        }

        mLogoutHandler = new LogoutHandler(SettingActivity.this);
    }

    
    /**
     * 统一初始化View控件
     */
    private void initView() {
        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.setting);
        mVersionTv = (TextView) findViewById(R.id.tv_setting_version);
        mVersionTv.setText("V" + Commons.getAppVersionName(this));

        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mAboutBtn = (ImageButton) findViewById(R.id.btn_setting_about);
        mSendSwitchBtn = (ToggleButton) findViewById(R.id.btn_setting_sendswitch);
        mSoundSwitchBtn = (ToggleButton) findViewById(R.id.btn_setting_soundswitch);
        mShakeSwitchBtn = (ToggleButton) findViewById(R.id.btn_setting_shakeswitch);
        mSendRemindLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_sendremind);
        mAboutLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_aboutlayout);
        mClearCacheLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_clearcachelayout);
        mVersionCheckLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_versionchecklayout);
        mSendSettingLayout = (LinearLayout) findViewById(R.id.llayout_setting_sendsetting);
        mLineLayout = (RelativeLayout) findViewById(R.id.rlayout_setting_line_eight);
        mImageTypeRelativeLayout = (RelativeLayout) findViewById(R.id.rlayout_forum_image_type);
        
        mCacheTv = (TextView) findViewById(R.id.tv_setting_cache);
        // Needs mCacheTv, which is assigned on the line above.
        setCacheTextView();

        mImageTypeTextView = (TextView) findViewById(R.id.tv_forum_image_type);
        
        //注销登录按钮
        mLogoutBtn = (RelativeLayout) findViewById(R.id.btn_setting_logout);

    }

    /**
     * With no stored value, type 1 is used. Types 1 and 2 each pick their own tip, and any other
     * value, including 3, falls to the third tip.
     */
    private void initData() {
        int type = mAppDataHelper.getInt("forum_image_types", 1);
        if (type == 1) {
            mImageTypeTextView.setText(getString(R.string.image_type1_tips));
        } else if (type == 2) {
            mImageTypeTextView.setText(getString(R.string.image_type2_tips));
        } else {
            mImageTypeTextView.setText(getString(R.string.image_type3_tips));
        }
    }
    
    /**
     * 统一添加ClickListener
     */
    private void setOnClickListener() {
        mBackBtn.setOnClickListener(this);
        mAboutBtn.setOnClickListener(this);
        mSendRemindLayout.setOnClickListener(this);
        mAboutLayout.setOnClickListener(this);
        mClearCacheLayout.setOnClickListener(this);
        mVersionCheckLayout.setOnClickListener(this);
        mImageTypeRelativeLayout.setOnClickListener(this);

        //注销登录功能listener
        mLogoutBtn.setOnClickListener(this);
    }
    
    /**
     * 统一添加CheckListener
     */
    private void setOnCheckListener() {
        mSendSwitchBtn.setOnCheckedChangeListener(this);
        mSoundSwitchBtn.setOnCheckedChangeListener(this);
        mShakeSwitchBtn.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // The about row and the about button both lead to aboutOnClick. Ids not listed here do
        // nothing.
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        case R.id.rlayout_forum_image_type:
            imageTypeClick();
            break;
        case R.id.rlayout_setting_clearcachelayout:
            clearCacheOnClick();
            break;
        case R.id.rlayout_setting_versionchecklayout:
            versionCheckOnClick();
            break;
        case R.id.rlayout_setting_aboutlayout:
        case R.id.btn_setting_about:
            aboutOnClick();
            break;
        case R.id.btn_setting_logout:
            logoutOnClick();
            break;
        }
    }

    /**
     * The left button only dismisses the dialog; the right button clears the caches and then
     * refreshes the size label.
     */
    private void clearCacheOnClick() {
        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
        dialog.setData("清除缓存", "清除后，图片、视频等多媒体消息需要重新下载查看。确定清除？", "取消", "确定");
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

                // Besides deleting the cache folder, this step clears the stored ad image URL,
                // marks the icon cache as absent and deletes the news rows. The size label is
                // recomputed last so that it reflects the deletion.
                FileUtils.delete(getCacheDir());
                mAppDataHelper.putString("ad_image_url", "");
                mAppDataHelper.putBoolean("icon_cache_exist", false);
                deleteNewsCache();
                setCacheTextView();
            }
        });

        dialog.show();
    }

    private void deleteNewsCache() {
        // Null is passed for both the where clause and its arguments, so no row is filtered out.
        // The returned count is only logged.
        long ret = DBHelper.getDatabase(this).delete(" `news_list` ", null, null);
        LogHelper.d(TAG, "delete news: " + ret);
    }

    /** 点击版本更新 */
    private void versionCheckOnClick() {
        // The service is started before the check, and the intent is kept so that onStop can stop
        // it later.
        mServiceIntent = new Intent(this, DownloadService.class);
        startService(mServiceIntent);
        UpdateUtils.checkVersion(this, true);
    }

    /** 点击关于 */
    private void aboutOnClick() {
        startActivity(Commons.getIntent(SettingActivity.this,
                AboutActivity.class));
    }

    /**
     * Shows the cache folder's size in MB inside parentheses. It runs once during setup and again
     * after each cache clear.
     */
    private void setCacheTextView() {
        //计算文件夹缓存大小
        mCacheTv.setText("(" + String.valueOf(FileUtils.getFolderSizeMB(getCacheDir())) + "MB)");
    }

    /**
     * Does nothing unless the stored isLogin flag is true. Otherwise it shows a loading dialog and
     * runs logoutRunnable off the main thread, so the network call does not block the UI.
     */
    private void  logoutOnClick(){
        if(mAppDataHelper.getBoolean("isLogin", false)){
            mLogoutDialog = DialogWithProgressbar.createLoadingDialog(this, getString(R.string.logout_running));
            mLogoutDialog.show();
            new Thread(logoutRunnable).start();
        }
    }

    /**
     * Builds a three-item menu. Each item keeps its first characters in the default colour and
     * shows the rest in gray.
     */
    private void imageTypeClick() {
        final DialogMenu dialog = new DialogMenu(this);
        SpannableString title = new SpannableString(getString(R.string.image_type_title));
        SpannableString text1 = new SpannableString(getString(R.string.image_type1));
        // Grays the text from index 5 to the end; for example, a 9-character string has characters
        // 5 to 8 grayed. Strings of five characters or fewer are left unchanged.
        if (text1.length() > 5) {
            text1.setSpan(new ForegroundColorSpan(getResources().getColor(
                    R.color.forum_main_text_gray_2)), 5, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        SpannableString text2 = new SpannableString(getString(R.string.image_type2));
        // The second and third items gray everything from index 1 onward, and strings of one
        // character are left unchanged.
        if (text2.length() > 1) {
            text2.setSpan(new ForegroundColorSpan(getResources().getColor(
                    R.color.forum_main_text_gray_2)), 1, text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        SpannableString text3 = new SpannableString(getString(R.string.image_type3));
        if (text3.length() > 1) {
            text3.setSpan(new ForegroundColorSpan(getResources().getColor(
                    R.color.forum_main_text_gray_2)), 1, text3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        dialog.setData(title, text1, text2, text3, new DialogMenu.OnItemClickListener() {
            @Override
            public void OnItemClick(int index) {
                // Menu indexes start at 0 while the stored type starts at 1, so index 0 saves 1
                // and index 2 saves 3. The label logic then mirrors initData.
                int type = index + 1;
                mAppDataHelper.putInt("forum_image_types", type);
                if (type == 1) {
                    mImageTypeTextView.setText(getString(R.string.image_type1_tips));
                } else if (type == 2) {
                    mImageTypeTextView.setText(getString(R.string.image_type2_tips));
                } else {
                    mImageTypeTextView.setText(getString(R.string.image_type3_tips));
                }
                dialog.dismiss();
            }
        }); 
        dialog.show();

    }

    /**
     * Fires for taps and also for programmatic setChecked calls that change a button's state,
     * including those in onResume and onSendSwitchCheck.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.btn_setting_sendswitch:
            //开启/关闭推送通知
            onSendSwitchCheck(isChecked);
            break;
        case R.id.btn_setting_soundswitch:
            onSoundSwitchCheck(isChecked);
            break;
        case R.id.btn_setting_shakeswitch:
            onShakeSwitchCheck(isChecked);
            break;
        }
    }

    /**
     * 开启/关闭推送功能触发事件
     */
    private void onSendSwitchCheck(boolean isChecked) {
        // Turning notifications on forces sound and vibrate on and shows their rows; turning them
        // off forces both off and hides the rows. The setChecked calls re-enter onCheckedChanged,
        // so the sound and vibrate handlers also write the same values.
        if (isChecked) {
            mSoundSwitchBtn.setChecked(true);
            mShakeSwitchBtn.setChecked(true);
            mAppDataHelper.putBoolean("notify", true);
            mAppDataHelper.putBoolean("sound", true);
            mAppDataHelper.putBoolean("vibrate", true);
            mSendSettingLayout.setVisibility(View.VISIBLE);
            mLineLayout.setVisibility(View.VISIBLE);
        } else {
            mShakeSwitchBtn.setChecked(false);
            mSoundSwitchBtn.setChecked(false);
            mAppDataHelper.putBoolean("notify", false);
            mAppDataHelper.putBoolean("sound", false);
            mAppDataHelper.putBoolean("vibrate", false);
            mSendSettingLayout.setVisibility(View.GONE);
            mLineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 开启/关闭声音事件
     */
    private void onSoundSwitchCheck(boolean isChecked) {
        if (isChecked) {
            mAppDataHelper.putBoolean("sound", true);
        } else {
            mAppDataHelper.putBoolean("sound", false);
        }
    }

    /**
     * 开启/关闭震动事件
     */
    private void onShakeSwitchCheck(boolean isChecked) {
        if (isChecked) {
            mAppDataHelper.putBoolean("vibrate", true);
        } else {
            mAppDataHelper.putBoolean("vibrate", false);
        }
    }

    /**
     * Runs on the thread started by logoutOnClick, so it must not touch views. It hands the
     * outcome to mLogoutHandler, which was built on the main thread in onResume and so handles the
     * message there.
     */
    Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            Message message = new Message();

            // what is set to 1 when logoutServer returns true and to 0 otherwise. LogoutHandler
            // treats any value other than 1 as a failure.
            boolean res = Commons.logoutServer(SettingActivity.this);
            if (res) {
                message.what = 1;
            }else {
                message.what = 0;
            }
            mLogoutHandler.sendMessage(message);
        }
    };

    /**
     * Static and holding only a weak reference, so a pending message does not keep a finished
     * activity alive.
     */
    static class LogoutHandler extends Handler {
        WeakReference<SettingActivity> mActivityReference;
        public LogoutHandler(SettingActivity mActivity) {
            mActivityReference= new WeakReference<SettingActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // If the activity has already been collected, the dialog is not cancelled and no toast
            // is shown. On success, the preferences are still reset and the row is still hidden
            // through the static fields.
            SettingActivity activity = mActivityReference.get();
            if (activity != null) {
                activity.mLogoutDialog.cancel();
            }

            // On success, clears the token, the account, the user id and the cookie entries, and
            // sets isLogin to false, which is the flag that onResume and logoutOnClick check.
            if (msg.what == 1) {
                //重置本地登录参数
                mAppDataHelper.putString("loginToken", "");
                mAppDataHelper.putString("account", "");
                mAppDataHelper.putString("forum_cookie_ip", "");
                mAppDataHelper.putBoolean("isLogin", false);
                mAppDataHelper.putString("forum_logined_user_uid", "");
                mAppDataHelper.putString("forum_cookie_ip", ";");
                mAppDataHelper.putString("forum_cookie_auth_ip", ";;");

                if (activity != null) {
                    Commons.toast(activity, activity.getString(R.string.logout_succeed), Toast.LENGTH_SHORT);
                }
                // Hides the row at once, because onResume only checks its visibility again on the
                // next resume.
                mLogoutBtn.setVisibility(View.GONE);
            }else {
                if (activity != null) {
                    Commons.toast(activity, activity.getString(R.string.network_failed), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * 停止下载任务的service
     */
    @Override
    protected void onStop() {
        // Stops the service only if this screen started it and DownloadService reports that it is
        // done; otherwise the service is left running.
        if (mServiceIntent != null && DownloadService.isDone()) {
            stopService(mServiceIntent);
        }
        super.onStop();
    }

    @Override  
    public void onDestroy() {
        super.onDestroy();
    }
}
