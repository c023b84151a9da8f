/*
 * Stores the context, uid and root directory passed to init, and builds file paths under external
 * storage with one subdirectory per StorageType. The path helpers join plain strings built from
 * rootDir, so init must run before them. The other static methods read whole files into memory,
 * write bytes, strings or streams to files while creating parent directories, and strip file
 * extensions. Failures come back as null or -1 returns rather than exceptions.
 */
package com.netease.share.sticker.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SDK库内依赖的接口，必须要进行初始化
 */
public class DependentUtils {

    private static Context context;
    private static String uid;
    private static String rootDir;
    static final String TEMP_DIR = "temp";
    static final String STICKER_DIR = "sticker/";
    static final String EXTERNAL_BMP_DIR = "external_bmp/";

    /**
     * rootDir is appended straight after the external storage path and before the type
     * subdirectory, so it needs separators at both ends; for example, "/app/" gives
     * ".../app/sticker/".
     */
    public static void init(Context context, String uid, String rootDir) {
        DependentUtils.context = context;
        DependentUtils.uid = uid;
        DependentUtils.rootDir = rootDir;
    }

    public static Context getContext() {
        return context;
    }

    public static String getUid() {
        return uid;
    }

    /**
     * Creates the type's directory if needed and returns the full path whether or not the file
     * exists yet. getReadPath returns null for a missing file instead.
     */
    public static String getWritePath(String name, StorageType type) {
        String path = pathOf(type);
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        return path + name;
    }

    public static String getReadPath(String name, StorageType type) {
        String path = pathOf(type) + name;
        if (!new File(path).exists()) {
            return null;
        }
        return path;
    }

    /**
     * Sticker and ExternalBmp get their own subdirectories; the only other type, Temp, falls to
     * the default.
     */
    private static String pathOf(StorageType type) {
        String path = Environment.getExternalStorageDirectory().getPath() + rootDir;
        switch (type) {
            case Sticker:
                path += STICKER_DIR;
                break;
            case ExternalBmp:
                path += EXTERNAL_BMP_DIR;
                break;
            default:
                path += TEMP_DIR;
                break;
        }
        return path;
    }

    /**
     * Reads the whole file into one array sized from its length, looping because a single read may
     * return fewer bytes. An empty file yields an empty array; a missing file yields null.
     */
    public static byte[] load(String localFileName) {
        byte[] data = null;
        try {
            File file = new File(localFileName);
            int fileLen = (int) file.length();
            data = new byte[fileLen];
            FileInputStream fileInputStream = new FileInputStream(file);
            int toRead = fileLen;
            int haveRead = 0;
            do {
                int readCount = fileInputStream.read(data, haveRead, toRead);
                haveRead += readCount;
                toRead -= readCount;
            }while(toRead != 0);
            fileInputStream.close();
        }catch (FileNotFoundException e) {
            data = null;
        }catch (IOException e) {
            data = null;
        }
        return data;
    }

    /**
     * Decodes with the platform default charset and returns null when the file is absent or cannot
     * be read.
     */
    public static String loadAsString(String localFileName) {
        String ret = null;
        if (new File(localFileName).exists()) {
            byte[] data = load(localFileName);
            if (data != null) {
                ret = new String(data);
            }
        }
        return ret;
    }


    /**
     * Takes the path first and the data second, the reverse of the byte[] overload.
     */
    public static long save(String filePath, String data) {
        return save(data.getBytes(), filePath);
    }

    /**
     * Returns the file length after writing. It returns -1 for an empty name, for a bare name with
     * no parent directory such as "a.txt", or on an IOException. An existing file is overwritten
     * because FileOutputStream truncates it.
     */
    public static long save(byte[] data, String localFileName) {
        long length = -1;
        if (!TextUtils.isEmpty(localFileName)) {
            File file = new File(localFileName);
            if (file.getParentFile() != null) {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                try {
                    file.createNewFile();
                    final FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return length;
                }
                length = file.length();
            }
        }
        return length;
    }

    /**
     * Copies in 8 KB chunks and closes both the file and the input stream, so the caller gives up
     * ownership of in. On an IOException the partial file is deleted and -1 is returned.
     */
    public static long save(InputStream in, String localFileName) {
        long length = -1;
        File file = new File(localFileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            file.createNewFile();
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int iGetLen = -1;
            while ((iGetLen = in.read(buf)) != -1) {
                out.write(buf, 0, iGetLen);
            }
            length = file.length();
        }
        catch (IOException e) {
            if (file != null && file.exists()) {
                file.delete();
            }
            Log.e("file", "save is to " +localFileName + " failed: " + e.getMessage());
            return length;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return length;
    }

    /**
     * Cuts at the last dot: "a.b.png" gives "a.b" and ".nomedia" gives an empty string. A name
     * without a dot, a null or an empty string comes back unchanged.
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    public static enum StorageType {
        Sticker, ExternalBmp, Temp
    }

}
