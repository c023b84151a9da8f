/*
 * Displays one game from a GameInfo parcel passed as the "GameInfo" extra: its icon, name, size,
 * five screenshots and description. Images load through a Volley ImageLoader built on the
 * application's shared request queue and image cache. onCreate reads the extras and builds the
 * loader before initView, which needs both. The single action button either starts an APK download
 * through DownloadService, passing along the "position" extra, or launches the installed game,
 * depending on GameInfo.flag. onResume relabels the button when flag is 1.
 */
package com.netease.gameservice.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.DownloadService;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameInfo;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ExternalStorageUtils;
import com.netease.gameservice.util.LogHelper;

/**
 * 游戏详情页面的Activity.
 * 
 * 页面布局文件：game_detail_layout.xml
 */
public class GameDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "GameDetailActivity";

    /**
     * Read from the Intent in onCreate. initView, onResume and buttonOnClick all read its fields,
     * so the extra must be present.
     */
    private GameInfo mGameInfo;

    /* 返回按钮 */
    private LinearLayout mBackBtn;
    /* 游戏图标 */
    private NetworkImageView mIconIv;
    /* 游戏名 */
    private TextView mNameTv;
    /* 游戏大小 */
    private TextView mSizeTv;
    /* 游戏下载按钮 */
    private Button mDownloadBtn;
    /* 游戏截图 */
    private NetworkImageView[] mScrollIvs;
    /* 游戏简介 */
    private TextView mDigestTv;

    /**
     * Created in onCreate before initView, because the setImageUrl calls in initView use it.
     */
    private ImageLoader mImageLoader;

    /* DownloadService用到的position */
    private int mPosition;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_detail_layout);

        try {
            mGameInfo = (GameInfo) getIntent().getParcelableExtra("GameInfo");
            // Defaults to 0 when the extra is missing; it is only forwarded to
            // DownloadService.downloadApk.
            mPosition = getIntent().getIntExtra("position", 0);
        } catch (Exception e) {
        }

        // Shares the application-wide request queue and image cache rather than creating new ones
        // for this screen.
        mImageLoader = new ImageLoader(((GameServiceApplication)getApplication()).getVolleyRequestQueue(), 
                ((GameServiceApplication)getApplication()).getImageCache());

        initView();
        setListener();

        LogHelper.i(TAG, "=============>onCreate");
    }

    /**
     * 初始化View
     */
    private void initView() {
        ((TextView)findViewById(R.id.titlebar_title)).setText(R.string.game_details);
        mBackBtn = (LinearLayout)findViewById(R.id.titlebar_back_btn);

        mIconIv = (NetworkImageView)findViewById(R.id.iv_gamedetail_icon);
        // An icon URL that fails Commons.verifyURL gets the default background instead of a
        // network request.
        if(Commons.verifyURL(mGameInfo.iconUrl)) {
            mIconIv.setImageUrl(mGameInfo.iconUrl, mImageLoader);
        }else{
            mIconIv.setBackgroundResource(R.drawable.default_icon_background);
        }

        mNameTv = (TextView)findViewById(R.id.tv_gamedetail_name);
        mNameTv.setText(mGameInfo.name);

        mSizeTv = (TextView)findViewById(R.id.tv_gamedetail_size);
        // The size is shown as the localized label followed directly by the raw size value, with
        // no unit conversion.
        mSizeTv.setText(getString(R.string.size) + mGameInfo.size);
        mDownloadBtn = (Button)findViewById(R.id.btn_gamedetail_download_or_start);

        // There are exactly five screenshot slots. The loop below reads imgUrls[0] to imgUrls[4],
        // so the GameInfo must carry at least five entries.
        mScrollIvs = new NetworkImageView[5];
        mScrollIvs[0] = (NetworkImageView)findViewById(R.id.iv_gamedetial_scroll1);
        mScrollIvs[1] = (NetworkImageView)findViewById(R.id.iv_gamedetial_scroll2);
        mScrollIvs[2] = (NetworkImageView)findViewById(R.id.iv_gamedetial_scroll3);
        mScrollIvs[3] = (NetworkImageView)findViewById(R.id.iv_gamedetial_scroll4);
        mScrollIvs[4] = (NetworkImageView)findViewById(R.id.iv_gamedetial_scroll5);
        
        // The default target size is landscape: the width comes from
        // gamedetail_network_image_width and the height from gamedetail_network_image_height.
        int targetWidth = getResources().getDimensionPixelSize(R.dimen.gamedetail_network_image_width);
        int targetHeight = getResources().getDimensionPixelSize(R.dimen.gamedetail_network_image_height);
        
        // For vertical screenshots the two target dimensions are swapped. For example, width W and
        // height H become width H and height W. Each slot is also resized to
        // gamedetail_image_height by gamedetail_image_width.
        if (mGameInfo.imgType == 1) {// 竖直类型的
            targetWidth= getResources().getDimensionPixelSize(R.dimen.gamedetail_network_image_height);
            targetHeight= getResources().getDimensionPixelSize(R.dimen.gamedetail_network_image_width);
            LinearLayout.LayoutParams svLayoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.gamedetail_image_height),
                    getResources().getDimensionPixelSize(R.dimen.gamedetail_image_width));
            int margin =  getResources().getDimensionPixelSize(R.dimen.gamedetail_image_margin);
            svLayoutParams.topMargin = margin;
            svLayoutParams.leftMargin = margin;
            svLayoutParams.bottomMargin = margin;
            // Slots 0 to 3 share one params object with top, left and bottom margins. Slot 4 gets
            // its own copy that also has a right margin, which adds spacing after the last image.
            for (int i = 0; i < 4; i++) {
                mScrollIvs[i].setLayoutParams(svLayoutParams);
                mScrollIvs[i].setBackgroundResource(R.drawable.default_img_background_vertical);
            }
            LinearLayout.LayoutParams svLayoutParams1 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.gamedetail_image_height),
                    getResources().getDimensionPixelSize(R.dimen.gamedetail_image_width));
            svLayoutParams1.topMargin = margin;
            svLayoutParams1.leftMargin = margin;
            svLayoutParams1.bottomMargin = margin;
            svLayoutParams1.rightMargin = margin;
            mScrollIvs[4].setLayoutParams(svLayoutParams1);
            mScrollIvs[4].setBackgroundResource(R.drawable.default_img_background_vertical);
        }
        
        for (int i = 0; i < 5; i++) { //截图 
            // Each URL is rewritten by Commons.convertToScaledImgUrl with the target size chosen
            // above, so the requested size follows the image orientation.
            String url = Commons.convertToScaledImgUrl((String)mGameInfo.imgUrls[i], targetWidth, targetHeight);
            // An invalid URL falls back to the default icon background, which replaces any
            // vertical placeholder set above for that slot.
            if(Commons.verifyURL(url)) {
                mScrollIvs[i].setImageUrl(url, mImageLoader);
            }else{
                mScrollIvs[i].setBackgroundResource(R.drawable.default_icon_background);
            }
        }

        mDigestTv = (TextView)findViewById(R.id.tv_gamedetail_digest);
        mDigestTv.setText(mGameInfo.description);
    }

    protected void onResume() {
        // The icon view shows the default image on resume when there is no valid icon URL to load.
        if(!Commons.verifyURL(mGameInfo.iconUrl)) {
            mIconIv.setImageResource(R.drawable.default_icon_background);
        }
        // A flag of 1 means the download is finished, so the button shows the start label. Other
        // values keep the label from the layout.
        if(mGameInfo.flag == 1) { //下载完成
            mDownloadBtn.setText(getResources().getString(R.string.start_right));
        }
        super.onResume();
    }


    /**
     * 设置监听事件
     */
    private void setListener() {
        mBackBtn.setOnClickListener(this);
        mDownloadBtn.setOnClickListener(this);
    }

    /**
     * 监听处理事件
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_gamedetail_download_or_start:
                buttonOnClick();
                break;
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
        }
    }

    /**
     * 下载/开始游戏的按钮响应事件.
     */
    private void buttonOnClick() {
        // A flag of 0 starts a download and a flag of 1 launches the game; any other value does
        // nothing.
        switch (mGameInfo.flag) {
            case 0://开始下载
                // A download needs external storage; without an SD card only a hint toast is
                // shown.
                if(!ExternalStorageUtils.IsSDCardExist())
                {
                    Commons.toast(this, getResources().getString(R.string.gamerecommand_no_storage_card_hint), Toast.LENGTH_SHORT);
                }
                else
                {
                    Commons.toast(this, getResources().getString(R.string.start_download) + mGameInfo.name, Toast.LENGTH_SHORT);
                    // Passes the download URL, the position from the Intent, the game name, this
                    // app's package name and the game's package name.
                    DownloadService.downloadApk(mGameInfo.downloadUrl, mPosition, mGameInfo.name, getPackageName(),mGameInfo.pkgName);
                }
                break;
            case 1://开始游戏
                Commons.toast(this, getResources().getString(R.string.start_game) + mGameInfo.name, Toast.LENGTH_SHORT);
                Commons.startGame(this, mGameInfo.pkgName);
                break;
                default:
                    break;
        }
    }
}
