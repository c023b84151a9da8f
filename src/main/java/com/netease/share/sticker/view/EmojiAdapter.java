/*
 * Feeds one page of the emoji grid: the emojis from startIndex onward, capped at one page, plus
 * one trailing delete cell. Item ids carry the absolute emoji index.
 */
package com.netease.share.sticker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.netease.share.sticker.R;
import com.netease.share.sticker.model.EmojiUtil;

/**
 * 显示emoji 的 adapter
 */
public class EmojiAdapter extends BaseAdapter {
    private Context context;

    /**
     * emoji的顺序，对应代码 int index = startIndex + position
     */
    private int startIndex;


    public EmojiAdapter(Context mContext, int startIndex) {
        this.context = mContext;
        this.startIndex = startIndex;
    }

    @Override
    public int getCount() {
        // One cell more than the emojis left, for the delete key, capped at EMOJI_PER_PAGE + 1.
        // With 60 emojis and startIndex 54 this gives min(7, 28) = 7: six emojis and delete.
        return Math.min(EmojiUtil.getDisplayCount() - startIndex + 1, EmoticonView.EMOJI_PER_PAGE + 1);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // EmoticonView.emojiListener passes this id to EmojiUtil.getDisplayText.
        return startIndex + position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.emoji_item, null);
        ImageView imgEmoji = (ImageView) view.findViewById(R.id.imgEmoji);
        int emojiCount = EmojiUtil.getDisplayCount();
        int index = startIndex + position;
        // The delete key goes in the last page slot or right after the final emoji; slots past the
        // final emoji stay blank.
        if (position != EmoticonView.EMOJI_PER_PAGE && index != emojiCount) {
            if (index < emojiCount) {
                imgEmoji.setImageDrawable(EmojiUtil.getDisplayDrawable(context, index));
            }
        } else {
            imgEmoji.setBackgroundResource(R.drawable.emoji_del);
        }
        return view;
    }

}
