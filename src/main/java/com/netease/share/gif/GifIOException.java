package com.netease.share.gif;

import java.io.IOException;

/**
 * Thrown by the native decoder when a source cannot be opened or read as a GIF.
 */
public class GifIOException extends IOException {
    /**
     * The GifDrawable constructors' throws IOException covers it.
     */
    private static final long serialVersionUID = 1L;

    public GifIOException(String message) {
        super(message);
    }
}
