/*
 * Shows one streamed video with an IjkMediaPlayer drawn on a SurfaceView, and a control bar that
 * toggles play/pause and a full-screen size. The player is created lazily: the surface callback
 * builds it from the stored URL the first time a surface exists, and attaches the listener objects
 * built in initListener. Completion, error and release() all destroy the player and set mPlayer to
 * null, so every later action checks mPlayer first. Switching to full screen only resizes the
 * container and surface and notifies the host listener. The host is expected to handle the actual
 * screen change there.
 */
package com.netease.gameservice.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.netease.gameservice.R;
import com.netease.gameservice.util.LogHelper;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 攻略中视频的播放器
 */
public class GSVideoPlayer extends RelativeLayout implements View.OnClickListener {

    // 宽高比默认为16：9
    private final float RATE_DEFAULT = 1.7777778f;

    /**
     * 普通模式<br>
     * 全屏前，视频的模式
     */
    private final int MODE_NORMAL = 0;

    /**
     * 全屏模式<br>
     * 全屏后，视频的模式
     */
    private final int MODE_FULL_SCREEN = 1;

    /**
     * Optional host callback for mode switches; when null, onFullScreenPressed still resizes the
     * views and flips mMode.
     */
    private OnFullScreenListener mOnFullScreenListener;

    // 放置视频的控件
    private SurfaceView mSurface;

    // 放置视频控件的容器
    private FrameLayout mVideoFrameLayout;

    // 控制视频播放与暂停的按钮
    private ImageView mPlayImageView;

    // 切换视频全屏与否的按钮
    private ImageView mFullScreenImageView;

    // 包含mPlayImageView与mFullScreenImageView的容器，mSurface被点击的时候，直接控制mControllLayout的显示与隐藏，从而控制
    // 上面两个按钮的显示与隐藏
    private RelativeLayout mControllLayout;

    // 加载时显示的进度条
    private ProgressBar mProgressBar;

    // 播放地址
    private String mVideoUrl;

    // 视频的宽高比
    private float mVideoRate = RATE_DEFAULT;

    // 屏幕宽
    private int mScreenWidth;
    // 屏幕高
    private int mScreenHeight;
    // 屏幕高宽比
    private float mScreenRate;

    // 标记当前视频播放器的模式，取值范围：MODE_NORMAL、MODE_FULL_SCREEN
    private int mMode = MODE_NORMAL;

    /**
     * These listener objects are built once in initListener and reused, so every new player
     * created in surfaceCreated gets the same handlers through setListener.
     */
    private IMediaPlayer.OnPreparedListener mPreparedListener;

    private IMediaPlayer.OnInfoListener mInfoListener;

    private IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener;

    private IMediaPlayer.OnErrorListener mOnErrorListener;

    private IMediaPlayer.OnCompletionListener mOnCompletionListener;

    /**
     * Null before the first surface is created, and again after completion, error or release(); a
     * later surfaceCreated then builds and prepares a fresh player from mVideoUrl.
     */
    private IjkMediaPlayer mPlayer;

    private SurfaceHolder.Callback mSurfaceCallback;

    /**
     * The order matters: inflation creates the children that initView looks up, and initData and
     * initListener use those views.
     */
    public GSVideoPlayer(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.widget_video_player, this);
        initView();
        initData();
        initListener();
    }

    /**
     * Same start-up sequence as the one-argument constructor, used when the widget is inflated
     * from XML.
     */
    public GSVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.widget_video_player, this);
        initView();
        initData();
        initListener();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_loading);
        mSurface = (SurfaceView) findViewById(R.id.surface);
        mVideoFrameLayout = (FrameLayout) findViewById(R.id.flayout_video);
        mControllLayout = (RelativeLayout) findViewById(R.id.rlayout_controll);
        mPlayImageView = (ImageView) findViewById(R.id.iv_play);
        mFullScreenImageView = (ImageView) findViewById(R.id.iv_full_screen);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // 获取屏幕宽高
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Requires the context to be an Activity; any other Context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        mScreenWidth = outMetrics.widthPixels;
        mScreenHeight = outMetrics.heightPixels;

        // 计算屏幕高宽比
        mScreenRate = (float) mScreenHeight / mScreenWidth;

        // 设置初始视频容器宽高比
        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) mVideoFrameLayout.getLayoutParams();
        containerLayoutParams.width = mScreenWidth;
        // Starts at full screen width with a 16:9 height, e.g. a 1080-pixel-wide screen gives 1080
        // x 607.
        containerLayoutParams.height = (int) (mScreenWidth / RATE_DEFAULT);
        mVideoFrameLayout.setLayoutParams(containerLayoutParams);

        // The surface can be destroyed and recreated while the player lives on, so this callback
        // either builds the player or re-binds the existing one to the new holder.
        mSurfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mPlayer == null) {
                    // 如果播放器为空，则需要创建
                    mPlayer = new IjkMediaPlayer();
                    setListener();
                    // The display must be set before preparing, so frames have a target once
                    // decoding starts.
                    mPlayer.setDisplay(holder);
                    try {
                        // mVideoUrl is read only here, so setVideoUrl must be called before the
                        // surface is first created. Failures below are only printed, and mPlayer
                        // stays assigned but unprepared.
                        mPlayer.setDataSource(mVideoUrl);
                        mPlayer.prepareAsync();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 如果播放器已经存在，恢复画面显示即可
                    mPlayer.setDisplay(holder);
                    // No new prepare is done; the existing player just resumes drawing onto the
                    // new surface.
                    mPlayer.resumeVideoDisplay();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // 界面被销毁，暂停视频画面的显示
                if (mPlayer != null) {
                    // Detaches the holder that is about to become invalid and pauses only video
                    // output, keeping the player and its position.
                    mPlayer.setDisplay(null);
                    mPlayer.pauseVideoDisplay();
                }
            }
        };

        // Registering here means playback setup waits for the SurfaceView to obtain its surface,
        // not for construction.
        mSurface.getHolder().addCallback(mSurfaceCallback);
    }

    private final String TAG = GSVideoPlayer.class.getSimpleName();

    /**
     * 初始化监听器
     */
    private void initListener() {
        mSurface.setOnClickListener(this);

        mPlayImageView.setOnClickListener(this);

        mFullScreenImageView.setOnClickListener(this);

        mPreparedListener = new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
            }
        };

        mInfoListener = new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                // 收到信息2000时隐藏进度条
                if (what == 2000) {
                    // Only info code 2000 hides the spinner; every other code leaves it as it is.
                    mProgressBar.setVisibility(GONE);
                }
                return true;
            }
        };

        mVideoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height,
                                           int sar_num, int sar_den) {
                // Skips zero sizes, which would otherwise make the width/height division
                // meaningless.
                if (width > 0 && height > 0) {
                    LogHelper.i(TAG, "width:" + width + ";height:" + height);
                    // 设置surface的尺寸
                    // 不窄于16:9的视频以容器宽度为准，否则以容器高度为准
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSurface
                            .getLayoutParams();

                    mVideoRate = (float) width / height;

                    // Uses the container's measured size. For example, with a 1080 x 607
                    // container, 1280x720 video (1.778) fills the width: 1080 x 607. A 640x480
                    // video (1.333) keeps height 607 and gets width 809.
                    if (mVideoRate >= RATE_DEFAULT) {
                        lp.width = mVideoFrameLayout.getMeasuredWidth();
                        lp.height = (int) (mVideoFrameLayout.getMeasuredWidth() / mVideoRate);
                    } else {
                        lp.height = mVideoFrameLayout.getMeasuredHeight();
                        lp.width = (int) (mVideoFrameLayout.getMeasuredHeight() * mVideoRate);
                    }

                    mSurface.setLayoutParams(lp);
                }
            }
        };

        mOnErrorListener = new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int errorNum, int detailNum) {
                /* 如果播放错误，释放资源，清空数据，结束播放 */
                if (mPlayer != null) {
                    // The player is released and dropped, so onPlayPressed does nothing until a
                    // new surface creates another one.
                    mPlayer.release();
                    mPlayer = null;
                }
                return false;
            }
        };

        mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                /* 如果播放完成，释放资源，清空数据，结束播放 */
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                }
            }
        };
    }

    /**
     * 设置播放器的监听器
     */
    private void setListener() {
        // Must run only after mPlayer is assigned, as surfaceCreated does, before setDataSource.
        mPlayer.setOnPreparedListener(mPreparedListener);
        mPlayer.setOnInfoListener(mInfoListener);
        mPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        mPlayer.setOnErrorListener(mOnErrorListener);
        mPlayer.setOnCompletionListener(mOnCompletionListener);
    }

    @Override
    public void onClick(View v) {
        // One listener serves all three clickable views, told apart by view id.
        switch (v.getId()) {
            case R.id.surface:
                onSurfacePressed();
                break;
            case R.id.iv_play:
                onPlayPressed();
                break;
            case R.id.iv_full_screen:
                onFullScreenPressed();
                break;
            default:
                break;
        }
    }

    /**
     * 视频被点击了
     */
    private void onSurfacePressed() {
        // Tapping the video hides or shows the whole control bar, and with it both buttons.
        if (mControllLayout.getVisibility() == VISIBLE) {
            mControllLayout.setVisibility(GONE);
        } else {
            mControllLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * 播放按钮被点击
     */
    private void onPlayPressed() {
        // 播放完成或出错后播放器已被释放
        if (mPlayer == null) {
            return;
        }
        // A released or never-created player is already handled above, so here the player exists
        // and the tap just toggles it.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
    }

    /**
     * 全屏按钮被点击
     */
    private void onFullScreenPressed() {
        // mMode alternates on every press, so consecutive taps enter and leave full screen.
        if (mMode == MODE_NORMAL) { // 普通到全屏
            // 通知外面的监听器进入全屏
            if (mOnFullScreenListener != null) {
                // The host is notified before the views are resized.
                mOnFullScreenListener.onEnterFullScreen();
            }

            // 设置视频容器的尺寸为全屏尺寸
            RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) mVideoFrameLayout
                    .getLayoutParams();
            // The width and height read at construction are swapped, giving the container the
            // screen's sideways size; its width/height ratio is then mScreenRate.
            containerLayoutParams.width = mScreenHeight;
            containerLayoutParams.height = mScreenWidth;
            mVideoFrameLayout.setLayoutParams(containerLayoutParams);

            // 设置视频的尺寸
            RelativeLayout.LayoutParams surfaceLayoutParams = (RelativeLayout.LayoutParams) mSurface
                    .getLayoutParams();
            // For a 1080x1920 screen (rate 1.778): a 2.4 video gets 1920 x 800, a 1.333 video gets
            // 1440 x 1080.
            if (mVideoRate >= mScreenRate) {
                // 按照屏幕高度为基准比例计算surface的尺寸
                surfaceLayoutParams.width = mScreenHeight;
                surfaceLayoutParams.height = (int) (mScreenHeight / mVideoRate);
            } else {
                // 按照屏幕宽度为基准比例计算surface的尺寸
                surfaceLayoutParams.height = mScreenWidth;
                surfaceLayoutParams.width = (int) (mScreenWidth * mVideoRate);
            }
            mSurface.setLayoutParams(surfaceLayoutParams);

            // Updated only after resizing; the next press takes the exit branch.
            mMode = MODE_FULL_SCREEN;
        } else { // 全屏到普通
            // 通知外面的监听器退出全屏
            if (mOnFullScreenListener != null) {
                mOnFullScreenListener.onExitFullScreen();
            }

            // 设置视频容器的尺寸为普通尺寸
            RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) mVideoFrameLayout
                    .getLayoutParams();
            // Restores the same 16:9 container that initData set up.
            containerLayoutParams.width = mScreenWidth;
            containerLayoutParams.height = (int) (mScreenWidth / RATE_DEFAULT);
            mVideoFrameLayout.setLayoutParams(containerLayoutParams);

            // 设置视频的尺寸
            RelativeLayout.LayoutParams surfaceLayoutParams = (RelativeLayout.LayoutParams) mSurface
                    .getLayoutParams();
            // Mirrors the size logic in onVideoSizeChanged, but uses the computed container height
            // instead of the measured one. For example, with a 1080-pixel screen, a 1.333 video
            // gets 607 x 809.
            if (mVideoRate >= RATE_DEFAULT) {
                // 按照屏幕宽度为基准比例计算surface的尺寸
                surfaceLayoutParams.width = mScreenWidth;
                surfaceLayoutParams.height = (int) (mScreenWidth / mVideoRate);
            } else {
                // 按照容器高度为基准比例计算surface的尺寸
                surfaceLayoutParams.height = (int) (mScreenWidth / RATE_DEFAULT);
                surfaceLayoutParams.width = (int) (mScreenWidth / RATE_DEFAULT * mVideoRate);
            }
            mSurface.setLayoutParams(surfaceLayoutParams);

            mMode = MODE_NORMAL;
        }
    }

    /**
     * 设置视频播放地址
     *
     * @param url 视频播放地址
     */
    public void setVideoUrl(String url) {
        // Only takes effect for a player created after this call; an existing player keeps its
        // source.
        mVideoUrl = url;
    }

    public void release() {
        // Stops and frees the player. The null assignment lets a later surfaceCreated build a new
        // one, and makes repeated calls do nothing.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * 设置全屏状态监听器
     *
     * @param onFullScreenListener 全屏状态监听器
     */
    public void setOnFullScreenListener(OnFullScreenListener onFullScreenListener) {
        // Pass null to stop receiving mode-switch notifications.
        mOnFullScreenListener = onFullScreenListener;
    }

    /**
     * 视频的全屏与非全屏状态的切换监听器
     */
    public interface OnFullScreenListener {
        /**
         * 进入全屏
         */
        void onEnterFullScreen();

        /**
         * 退出全屏
         */
        void onExitFullScreen();
    }
}
