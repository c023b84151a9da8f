/*
 * Shows one game's details from a GameInfo parcel passed in the intent: icon, name, size, five
 * screenshots and a description. Images load through a Volley ImageLoader built on the
 * application's shared request queue and image cache. Invalid URLs fall back to placeholder
 * backgrounds. A single button either starts a download or launches the installed game, depending
 * on the game's flag, and onResume relabels the button when the flag marks the game as launchable.
 */
package com.netease.gameservice.ui;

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
import com.netease.gameservice.util.ExternalStorageUtil;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

public class GameDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GameDetailActivity";

    private LinearLayout mBackBtn;
    private GameInfo mGameInfo;
    /**
     * This index from the "position" extra is handed to DownloadService.downloadApk together with
     * the download details. It is 0 when the extra is absent.
     */
    private int mPosition;
    private NetworkImageView mIconIv;
    private TextView mNameTv;
    private TextView mSizeTv;
    private Button mDownloadBtn;
    private NetworkImageView[] mScrollIvs;
    private TextView mDigestTv;
    private ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_detail_layout);
        // If reading the extras throws, the exception is swallowed and the fields keep their
        // defaults: a null GameInfo and position 0.
        try {
            mGameInfo = getIntent().getParcelableExtra("GameInfo");
            mPosition = getIntent().getIntExtra("position", 0);
        } catch (Exception e) {

        }

        // Reusing the application's queue and cache means images already fetched elsewhere in the
        // app can be served from the shared cache.
        mImageLoader = new ImageLoader(((GameServiceApplication) getApplication()).getVolleyRequestQueue(),
                ((GameServiceApplication) getApplication()).getImageCache());
        initView();
        setListener();
        LogHelper.i(TAG, "=============>onCreate");
    }

    private void initView() {
        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.game_details);
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mIconIv = (NetworkImageView) findViewById(R.id.iv_gamedetail_icon);
        // When the icon URL fails verification, a placeholder background is set instead and no
        // network request is made.
        if (Tools.verifyURL(mGameInfo.iconUrl)) {
            mIconIv.setImageUrl(mGameInfo.iconUrl, mImageLoader);
        } else {
            mIconIv.setBackgroundResource(R.drawable.default_icon_background);
        }

        mNameTv = (TextView) findViewById(R.id.tv_gamedetail_name);
        mNameTv.setText(mGameInfo.name);
        mSizeTv = (TextView) findViewById(R.id.tv_gamedetail_size);
        mSizeTv.setText(getString(R.string.size) + mGameInfo.size);

        mDownloadBtn = (Button) findViewById(R.id.btn_gamedetail_download_or_start);

        // The layout holds exactly five screenshot views, and later loops index them 0 to 4.
        mScrollIvs = new NetworkImageView[5];
        mScrollIvs[0] = (NetworkImageView) findViewById(R.id.iv_gamedetial_scroll1);
        mScrollIvs[1] = (NetworkImageView) findViewById(R.id.iv_gamedetial_scroll2);
        mScrollIvs[2] = (NetworkImageView) findViewById(R.id.iv_gamedetial_scroll3);
        mScrollIvs[3] = (NetworkImageView) findViewById(R.id.iv_gamedetial_scroll4);
        mScrollIvs[4] = (NetworkImageView) findViewById(R.id.iv_gamedetial_scroll5);

        int width = getResources().getDimensionPixelSize(R.dimen.gamedetail_network_image_width);
        int height = getResources().getDimensionPixelSize(R.dimen.gamedetail_network_image_height);

        // Image type 1 is laid out with the two dimensions exchanged. The three XORs swap them
        // without a temporary; for example, width 300 and height 200 end as width 200 and height
        // 300. The swapped values are also the size requested in the scaled image URLs below.
        if (mGameInfo.imgType == 1) {
            width = width ^ height;
            height = width ^ height;
            width = width ^ height;

            // The height dimension is passed as the width argument and the width dimension as the
            // height argument, so the views take the exchanged shape.
            LinearLayout.LayoutParams svLayoutParams = new LinearLayout.LayoutParams(getResources()
                    .getDimensionPixelSize(R.dimen.gamedetail_image_height), getResources().getDimensionPixelSize(
                    R.dimen.gamedetail_image_width));
            int margin = getResources().getDimensionPixelSize(R.dimen.gamedetail_image_margin);
            svLayoutParams.topMargin = margin;
            svLayoutParams.leftMargin = margin;
            svLayoutParams.bottomMargin = margin;

            // The first four views get top, left and bottom margins. The fifth gets its own params
            // with a right margin added, so the last image is also spaced from the end of the row.
            for (int i = 0; i < 4; ++i) {
                mScrollIvs[i].setLayoutParams(svLayoutParams);
                mScrollIvs[i].setBackgroundResource(R.drawable.default_img_background_vertical);
            }

            LinearLayout.LayoutParams svLayoutParams1 = new LinearLayout.LayoutParams(getResources()
                    .getDimensionPixelSize(R.dimen.gamedetail_image_height), getResources().getDimensionPixelSize(
                    R.dimen.gamedetail_image_width));
            svLayoutParams1.topMargin = margin;
            svLayoutParams1.leftMargin = margin;
            svLayoutParams1.bottomMargin = margin;
            svLayoutParams1.rightMargin = margin;
            mScrollIvs[4].setLayoutParams(svLayoutParams1);
            mScrollIvs[4].setBackgroundResource(R.drawable.default_img_background_vertical);
        }

        // At least five entries are read from imgUrls, and each is cast to String. Every URL is
        // rewritten to request an image scaled to the current width and height before it is
        // verified.
        for (int i = 0; i < 5; ++i) {
            String url = Tools.convertToScaledImgUrl((String) mGameInfo.imgUrls[i], width, height);
            if (Tools.verifyURL(url)) {
                mScrollIvs[i].setImageUrl(url, mImageLoader);
            } else {
                mScrollIvs[i].setBackgroundResource(R.drawable.default_icon_background);
            }
        }

        mDigestTv = (TextView) findViewById(R.id.tv_gamedetail_digest);
        mDigestTv.setText(mGameInfo.description);
    }

    @Override
    protected void onResume() {
        // The placeholder is applied again as the image resource each time the activity resumes,
        // not only as the background set in initView.
        if (!Tools.verifyURL(mGameInfo.iconUrl)) {
            mIconIv.setImageResource(R.drawable.default_icon_background);
        }

        // A flag of 1 relabels the button as "start". For any other flag, the label from the
        // layout is kept.
        if (mGameInfo.flag == 1) {
            mDownloadBtn.setText(getResources().getString(R.string.start_right));
        }
        super.onResume();
    }

    private void setListener() {
        mBackBtn.setOnClickListener(this);
        mDownloadBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_gamedetail_download_or_start:
            buttonOnClick();
            break;
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        default:
            break;
        }
    }

    private void buttonOnClick() {

        // Flag 0 starts a download and flag 1 launches the game. Other values leave the button
        // with no effect.
        switch (mGameInfo.flag) {
        case 0:
            // Without external storage, only a hint is shown and no download is started.
            if (false == ExternalStorageUtil.IsSDCardExist()) {
                Tools.toast(this, getResources().getString(R.string.gamerecommand_no_storage_card_hint),
                        Toast.LENGTH_SHORT);
            } else {
                Tools.toast(this, getResources().getString(R.string.start_download) + mGameInfo.name,
                        Toast.LENGTH_SHORT);
                // The download carries this app's package name and the game's package name along
                // with the URL, position and display name.
                DownloadService.downloadApk(mGameInfo.downloadUrl, mPosition, mGameInfo.name, getPackageName(),
                        mGameInfo.pkgName);
            }
            break;

        case 1:
            Tools.toast(this, getResources().getString(R.string.start_game) + mGameInfo.name, Toast.LENGTH_SHORT);
            Tools.startGame(GameDetailActivity.this, mGameInfo.pkgName);
            break;

        default:
            break;
        }

    }

}
