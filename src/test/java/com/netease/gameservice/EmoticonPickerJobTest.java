/*
 * Drives two emoticon pickers through AppHost and checks what each puts on screen: the forum
 * chat's emoji and sticker pager, and the GM chat's emotion grid. Views are reached by id or text
 * through AppHost, and inside a pager page through first and page. The first test checks the chat
 * input's text, then the sticker thumbnails, then the preview that a long press shows as a toast.
 * The second checks that the emotion grid's cells hold bitmaps, and that sending one adds an image
 * message and hides the grid.
 */
package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.gameservice.ui.activity.ForumChatDetailActivityX32;
import com.netease.gameservice.ui.activity.ManagerOnlineActivity;
import com.netease.share.gif.GifDrawable;
import com.netease.share.sticker.view.StickerImageView;
import com.netease.share.sticker.view.StickerThumbImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The emoji and sticker picker of the forum's toolbox, and the emotion grid of the GM chat. */
@RunWith(RobolectricTestRunner.class)
public class EmoticonPickerJobTest {

    /**
     * Depth-first search, checking a view before its children, for the first shown view of the
     * given type; it returns null when there is none. A matching view that is not shown is
     * skipped, but its children are still searched.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page the picker's pager shows. */
    private static GridView page(AppHost host) {
        // A ViewPager keeps neighbouring pages as children too, so the shown page is the child
        // whose left edge equals the pager's scroll; it is null while the pager rests between
        // pages.
        ViewPager pager = (ViewPager) host.find("scrPlugin");
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (GridView) pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void inTheForumChatEmojisGoIntoTheTextDeleteTakesOneAndAStickerPreviewsItsGif() {
        AppHost host = new AppHost();
        Intent chat = new Intent(host.getApp(), ForumChatDetailActivityX32.class)
                .putExtra("uid", "2").putExtra("userName", "tester");
        host.start(chat);
        EditText input = (EditText) host.find("content_edittext");
        input.requestFocus(); // the user taps into the input
        host.click("more_imageview");
        host.click("emoji_tool_layout");

        GridView emojis = page(host);
        assertEquals(28, emojis.getCount()); // 27 emojis and delete
        // Each emoji adds one character, so two taps give length 2.
        emojis.performItemClick(emojis.getChildAt(0), 0, emojis.getItemIdAtPosition(0));
        emojis.performItemClick(emojis.getChildAt(1), 1, emojis.getItemIdAtPosition(1));
        assertEquals(2, input.getText().length());
        // Kept so the delete can be checked: "AB" after the delete cell at 27 must be "A".
        String firstEmoji = input.getText().subSequence(0, 1).toString();
        emojis.performItemClick(emojis.getChildAt(27), 27, emojis.getItemIdAtPosition(27));
        assertEquals(firstEmoji, input.getText().toString());

        // the sticker tab: tab 0 is the latest used, 1 the emojis, 2 the first category
        LinearLayout tabs = (LinearLayout) host.find("emoj_tab_view");
        tabs.getChildAt(2).performClick();
        host.run(1000);
        // Read again because the tab click replaces the pager's pages.
        GridView stickers = page(host);
        assertEquals(8, stickers.getCount());
        StickerThumbImageView thumb = first(stickers, StickerThumbImageView.class);
        // A width above zero shows that the thumbnail's image was really decoded, not just set.
        assertTrue(((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() > 0);

        // the second page holds ajmd009.png and ajmd010.gif; a long press previews one
        ((ViewPager) host.find("scrPlugin")).setCurrentItem(1, false);
        host.run(1000);
        stickers = page(host);
        assertEquals(2, stickers.getCount());
        // Position 1 is the gif of the page; the preview appears as the view of the latest toast.
        stickers.getOnItemLongClickListener().onItemLongClick(stickers, stickers.getChildAt(1), 1, 9);
        host.run(1000);
        View preview = ShadowToast.getLatestToast().getView();
        StickerImageView big = (StickerImageView) preview.findViewById(com.netease.share.sticker.R.id.sticker_base_iamge_view);
        assertTrue(big.getDrawable() instanceof GifDrawable);
        // The progress bar being gone means the gif had finished loading when it was checked.
        assertEquals(View.GONE, preview.findViewById(com.netease.share.sticker.R.id.sticker_preview_progressbar).getVisibility());
        stickers.getOnItemLongClickListener().onItemLongClick(stickers, stickers.getChildAt(0), 0, 8);
        host.run(1000);
        big = (StickerImageView) ShadowToast.getLatestToast().getView().findViewById(com.netease.share.sticker.R.id.sticker_base_iamge_view);
        // The png at position 0 is previewed as a plain bitmap, not a GifDrawable.
        assertTrue(big.getDrawable() instanceof BitmapDrawable);
        long now = SystemClock.uptimeMillis();
        // Sends the finger's release to the grid after the long presses; nothing is checked after
        // it.
        stickers.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void theGmChatEmotionGridShowsItsImagesAndSendsOne() {
        AppHost host = new AppHost();
        host.start(new Intent(host.getApp(), ManagerOnlineActivity.class));
        host.click("more_button");
        host.click("emotion_button");
        GridView grid = (GridView) host.find("emotion_gridview");
        assertEquals(48, grid.getCount());
        ImageView cell = (ImageView) grid.getChildAt(0).findViewById(R.id.emotion_imageview);
        assertNotNull(((BitmapDrawable) cell.getDrawable()).getBitmap());

        // The tap goes to a cell of the emotion grid, which is then hidden once the emotion is
        // sent.
        host.click("emotion_imageview");
        // the emotion is the new message of the chat, shown by its image
        ImageView sent = (ImageView) host.find("emotion_gif");
        assertNotNull(((BitmapDrawable) sent.getDrawable()).getBitmap());
        assertEquals(View.GONE, grid.getVisibility());
    }
}
