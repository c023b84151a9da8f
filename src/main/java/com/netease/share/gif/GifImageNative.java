/*
 * Declares the entry points of the native "gif" library, which the static block loads when the
 * class is first initialized; each open call fills an int metadata array, and the other calls take
 * an int gifInfo value.
 */
package com.netease.share.gif;

import java.io.FileDescriptor;
import java.io.InputStream;

class GifImageNative {
    static {
        //Loads native library
        System.loadLibrary("gif");
    }

    static native int openStream(int[] metaData, InputStream stream) throws GifIOException;

    static native int openFd(int[] metaData, FileDescriptor fd, long length) throws GifIOException;
    static native int openFile(int[] metaData, String fname) throws GifIOException;
    static native void free(int gifInfo);

    static native void seekToFrame(int gifInfo, int index, int[] bitmap);
    static native int getDuration(int gifInfo, int index);
    static native int getLoopCount(int gifInfo);
    static native String getComment(int gifInfo);

}
