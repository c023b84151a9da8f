/*
 * Saves lists of categories as JSON in a per-user file under the app's data directory and reads
 * them back. Both methods are static synchronized, so saves and loads share one class-wide lock.
 * The class also maps a sticker identifier to its category name and recognises the three built-in
 * category names.
 */
package com.netease.share.sticker.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.share.sticker.util.DependentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerHelper {
    /**
     * Read once when the class is first loaded, so a user id that changes later is not picked up
     * by save or load.
     */
    private static final String uid;

    static {
        uid = DependentUtils.getUid();
    }

    /**
     * Builds <dataDir>/<uid>/sticker/<fileName>, creating the directory chain first when it is
     * missing; the result of mkdirs is not checked.
     */
    static String configFilePath(String uid, String fileName) {
        String path = DependentUtils.getContext().getApplicationInfo().dataDir + "/" + uid + "/sticker/";
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return path + fileName;
    }

    public static synchronized void saveCategories(List<StickerCategory> categories, String filename) {
        String filepath = configFilePath(uid, filename);
        JSONArray array = new JSONArray();
        for (StickerCategory category : categories) {
            JSONObject object = StickerCategory.toJSon(category);
            array.add(object);
        }
        try {
            JSONObject wrapper = new JSONObject();
            // The array is stored under the key "categorys", and loadCategories reads it back with
            // the same spelling.
            wrapper.put("categorys", array);
            String text = wrapper.toString();
            DependentUtils.save(filepath, text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when the file yields no text. On any exception it prints the error and
     * returns whatever was parsed before the failure.
     */
    public static synchronized List<StickerCategory> loadCategories(String filename) {
        List<StickerCategory> results = new ArrayList<StickerCategory>();
        try {
            String filepath = configFilePath(uid, filename);
            String text = DependentUtils.loadAsString(filepath);
            if (!TextUtils.isEmpty(text)) {
                JSONObject wrapper = JSON.parseObject(text);
                JSONArray array = wrapper.getJSONArray("categorys");
                for (int i = 0; i < array.size(); ++i) {
                    JSONObject object = array.getJSONObject(i);
                    StickerCategory category = StickerCategory.fromJson(object);
                    results.add(category);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * @param identifier ajmd or ajmd/ajmd01.png
     * @return ajmd
     */
    public static String categoryFromIdentifier(String identifier) {
        // Cuts at the first slash only, so "abc/def/g.png" gives "abc"; an identifier with no
        // slash is returned whole.
        int pos = identifier.indexOf('/');
        if (pos != -1) {
            String category = identifier.substring(0, pos);
            return category;
        } else {
            return identifier;
        }
    }

    private static final String CATEGORY_XXY = "xxy";
    private static final String CATEGORY_AJMD = "ajmd";
    private static final String CATEGORY_PRX = "prx";

    /**
     * Null or any name other than the three constants yields false.
     */
    public static boolean isSystem(String category) {
        return CATEGORY_XXY.equals(category)
                || CATEGORY_AJMD.equals(category)
                || CATEGORY_PRX.equals(category);
    }

    public static void notifyStickerChange() {
    }
}
