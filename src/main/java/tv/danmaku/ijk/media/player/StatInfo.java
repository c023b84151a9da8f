/*
 * A plain holder of public mutable fields with no methods, so callers read and write each value
 * directly.
 */
package tv.danmaku.ijk.media.player;

/**
 * Fields not yet assigned keep Java defaults: null for the string and zero for every number.
 */
public final class StatInfo {
    public String mRedirectUrl;
    public int mDownloadBps;

    public double mRedirectTime;
    public double mBufferTime;
    public double mPlayTime;
    public double mBufferSum;
    public double mBufferLen;
    public double mBufferPre;

    public int mDropFrame;

    public int mPlayState;
    public int mVideoWidth;
    public int mVideoHeight;
    public int mVideoBitrate;

    public int mBufferCount;
    public int mForwardCount;
}
