/*
 * Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), served only with
 * Android-only native code. It plays over android.media.MediaPlayer, with the calls the app's
 * video view makes:
 * - like ijkplayer, it starts playing by itself once prepared (after onPrepared), and then
 *   reports info code 2000 (MEDIA_INFO_VIDEO_STARTED here: the video is showing), which the
 *   view waits for to hide its progress bar; other info codes are handed on as they come;
 * - pauseVideoDisplay / resumeVideoDisplay stop and resume drawing while the sound goes on
 *   (the surface is detached, then the last one given to setDisplay is attached again);
 * - video size, error and completion events go to the IMediaPlayer listeners.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {

	public static final int MEDIA_INFO_VIDEO_STARTED = 2000;

	private final MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	private boolean mVideoDisplayPaused;

	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;

	public IjkMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
				}
				mMediaPlayer.start();
				if (mOnInfoListener != null) {
					mOnInfoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_STARTED, 0);
				}
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
				}
			}
		});
		mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				if (mOnVideoSizeChangedListener != null) {
					// The sample aspect ratio is always 1:1 here, while ijkplayer reports the
					// stream's own, so non-square pixels go uncorrected.
					mOnVideoSizeChangedListener.onVideoSizeChanged(IjkMediaPlayer.this, width,
							height, 1, 1);
				}
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return mOnErrorListener != null
						&& mOnErrorListener.onError(IjkMediaPlayer.this, what, extra);
			}
		});
		mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return mOnInfoListener != null
						&& mOnInfoListener.onInfo(IjkMediaPlayer.this, what, extra);
			}
		});
	}

	public void setDisplay(SurfaceHolder sh) {
		mSurfaceHolder = sh;
		if (!mVideoDisplayPaused || sh == null) {
			mMediaPlayer.setDisplay(sh);
		}
	}

	public void setDataSource(String path) throws IOException, IllegalArgumentException,
			SecurityException, IllegalStateException {
		mMediaPlayer.setDataSource(path);
	}

	public void prepareAsync() throws IllegalStateException {
		mMediaPlayer.prepareAsync();
	}

	public void start() throws IllegalStateException {
		mMediaPlayer.start();
	}

	public void pause() throws IllegalStateException {
		mMediaPlayer.pause();
	}

	public void stop() throws IllegalStateException {
		mMediaPlayer.stop();
	}

	public void release() {
		mSurfaceHolder = null;
		mMediaPlayer.release();
	}

	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	public void pauseVideoDisplay() {
		mVideoDisplayPaused = true;
		mMediaPlayer.setDisplay(null);
	}

	public void resumeVideoDisplay() {
		mVideoDisplayPaused = false;
		mMediaPlayer.setDisplay(mSurfaceHolder);
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}
}
