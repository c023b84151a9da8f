/*
 * Callback contract reporting a selected emoji string, or a sticker given by category and names.
 */
package com.netease.share.sticker.view;

public interface IEmojiSelectedListener {
    public void onEmojiSelected(String pEmojiUnicode);

    public void onStickerSelected(String categoryName, String stickerName, String name);
}
