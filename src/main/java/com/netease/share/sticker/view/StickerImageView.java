/*
 * GifImageView that shows a sticker by identifier, using StickerManager to check whether it exists
 * and whether it is bundled. Bundled stickers load from the assets under "sticker/", and others
 * load from the path DependentUtils gives for sticker storage. setImageMaxEdge limits only the
 * width.
 */
package com.netease.share.sticker.view;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.share.gif.GifImageView;
import com.netease.share.sticker.model.StickerManager;
import com.netease.share.sticker.util.DependentUtils;

public class StickerImageView extends GifImageView {

    public StickerImageView(Context context) {
        super(context);
    }

    public StickerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isStickerExist(String identifier) {
        StickerManager manager = StickerManager.getInstance();
        return manager.doesStickerExist(identifier);
    }

    public void showView(Context context, boolean isSelected, String identifierName) {
        StickerManager manager = StickerManager.getInstance();
        if (manager.isSystemSticker(identifierName)) {
            loadAsAsset("sticker/" + identifierName);
        } else {
            String readPath = DependentUtils.getReadPath(identifierName, DependentUtils.StorageType.Sticker);
            loadAsPath(readPath);
        }
    }

    public void setImageMaxEdge(int width) {
        setMaxWidth(width);
    }

}
