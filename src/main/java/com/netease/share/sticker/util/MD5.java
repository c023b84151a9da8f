/*
 * Computes MD5 digests and returns them as hex text from HexDump.toHex. The input can be a
 * string's UTF-8 bytes, a byte array, or a file's contents read in 4096-byte chunks.
 */
package com.netease.share.sticker.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class MD5 {

    /**
     * Null or whitespace-only input returns null instead of a digest; otherwise the string is
     * hashed untrimmed.
     */
    public static String getStringMD5(String in) {
        if (in != null && in.trim().length() >= 1) {
            try {
                return getMD5(in.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Any exception, such as the MD5 algorithm being unavailable, is rethrown unchecked.
     */
    public static String getMD5(byte[] in) {
        try {
            MessageDigest messageDigest =  MessageDigest.getInstance("MD5");
            byte[] result = messageDigest.digest(in);
            return HexDump.toHex(result);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Unlike the other two methods, this one prints failures such as a missing file and returns
     * null rather than throwing.
     */
    public static String getStreamMD5(String path) {
        final int HAVE_READ_BYTE_BUFFER = 4096;
        byte[] buffer = new byte[HAVE_READ_BYTE_BUFFER];
        BufferedInputStream bufferInputStream = null;
        String result = null;
        try {
            MessageDigest messageDigest =  MessageDigest.getInstance("MD5");
            int haveReadByte;
            bufferInputStream = new BufferedInputStream(new FileInputStream(path));
            while ((haveReadByte = bufferInputStream.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, haveReadByte);
            }
            bufferInputStream.close();
            result = HexDump.toHex(messageDigest.digest());
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (bufferInputStream != null) {
                try {
                    bufferInputStream.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        return result;
    }
}
