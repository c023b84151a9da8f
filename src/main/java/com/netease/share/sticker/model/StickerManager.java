/*
 * Acts as the single process-wide entry point for sticker data, wrapping a CategoryData built for
 * the current context and user plus a StickerImageLoader. Most methods forward to CategoryData
 * under the instance lock or resolve sticker identifiers, which are relative paths such as
 * category/file. Built-in identifiers are opened from APK assets under "sticker/", and others from
 * sticker storage through DependentUtils. sortCategories merges a list of records with the
 * categories currently in use.
 */
package com.netease.share.sticker.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.netease.share.sticker.util.DependentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StickerManager {
    /**
     * Created eagerly when the class is first loaded, using whatever context and uid
     * DependentUtils returns at that moment.
     */
    private static StickerManager instance = new StickerManager(DependentUtils.getContext(), DependentUtils.getUid());

    public static StickerManager getInstance() {
        return instance;
    }

    private CategoryData data;
    private StickerImageLoader imageLoader;

    private StickerManager(Context context, String uid) {
        this.data = new CategoryData(context, uid);
        this.imageLoader = new StickerImageLoader();
    }

    public void reset() {
        this.data.reset();
    }

    /**
     * Returns the CategoryData field itself, not a copy.
     */
    public synchronized List<StickerCategory> getCategories() {
        return this.data.categoriesInUse;
    }

    public synchronized StickerCategory getCategory(String categoryName) {
        return this.data.indexes.get(categoryName);
    }

    public synchronized StickerCategory getLatestStickers() {
        return this.data.latestStickers;
    }

    public synchronized void addLatestUsedSticker(StickerItem sticker) {
        this.data.addLatestUsedSticker(sticker);
    }

    public synchronized void updateMyStickers(List<StickerCategory> categories) {
        this.data.replace(categories);
        StickerHelper.notifyStickerChange();
    }

    /**
     * Returns null for an empty identifier, an unresolved path, a missing file, or an IOException,
     * which is printed. The caller closes the returned stream.
     */
    public InputStream makeInputStream(Context context, String identifier) {
        InputStream stream = null;
        if (!TextUtils.isEmpty(identifier)) {
            try {
                if (this.data.isSystemSticker(identifier)) {
                    AssetManager am = context.getResources().getAssets();
                    String path = "sticker/" + identifier;
                    stream = am.open(path);
                } else {
                    String filePath = DependentUtils.getReadPath(identifier, DependentUtils.StorageType.Sticker);
                    if (!TextUtils.isEmpty(filePath)) {
                        File targetFile = new File(filePath);
                        if (targetFile.exists()) {
                            stream = new FileInputStream(targetFile);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stream;
    }

    public boolean isSystemSticker(String identifier) {
        return this.data.isSystemSticker(identifier);
    }

    public Bitmap loadThumbnail(Context context, String category, String name) {
        return imageLoader.loadThumbnail(context, category, name);
    }

    public synchronized void setCateroryReady(StickerCategory category) {
        this.data.setCateroryReady(category);
    }

    public synchronized void updateCategoryDesc(StickerCategory category) {
        this.data.updateCategoryDesc(category);
    }

    /**
     * A category counts as in use when its name is a key of the same indexes map that getCategory
     * reads.
     */
    public synchronized boolean isCategoryInUse(String name) {
        return this.data.indexes.containsKey(name);
    }

    public boolean doesStickerExist(String identifier) {
        // For a non-system identifier, existence here means only that getReadPath returned a
        // non-empty path; unlike makeInputStream, this does not check whether the file exists.
        boolean exist = this.data.isSystemSticker(identifier);
        if (!exist) {
            String filePath = DependentUtils.getReadPath(identifier, DependentUtils.StorageType.Sticker);
            if (!TextUtils.isEmpty(filePath)) {
                exist = true;
            } else {
                exist = false;
            }
        }
        return exist;
    }

    /**
     * Example: in-use [A, B] and records [B2, C] end as [A, B2, C], where B2 takes B's stickers
     * and a system flag from StickerHelper.isSystem. In-use categories keep their order and stay
     * as themselves when no record matches. Unmatched records follow in their original order. The
     * result replaces the contents of myRecords in place, and categoriesInUse is not changed.
     */
    public synchronized void sortCategories(List<StickerCategory> myRecords) {
        List<StickerCategory> newCategories = new ArrayList<StickerCategory>();
        for (StickerCategory sticker : this.data.categoriesInUse) {
            StickerCategory details = this.removeCategory(myRecords, sticker.getName());
            if (details != null) {
                details.setStickers(sticker.getStickers());
                details.setSystem(StickerHelper.isSystem(sticker.getName()));
                sticker = details;
            }
            newCategories.add(sticker);
        }
        newCategories.addAll(myRecords);
        myRecords.clear();
        myRecords.addAll(newCategories);
    }

    /**
     * 取出指定表情，并从列表中删除
     */
    private StickerCategory removeCategory(List<StickerCategory> categories, String name) {
        // Returns right after the remove, so the for-each loop never advances past the
        // modification. Only the first match is removed, and null is returned when none matches.
        int i = 0;
        for (StickerCategory category : categories) {
            if (category.getName().equals(name)) {
                return categories.remove(i);
            }
            ++i;
        }
        return null;
    }
}
