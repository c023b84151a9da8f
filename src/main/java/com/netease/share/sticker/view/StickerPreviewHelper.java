/*
 * Adds a long-press preview to a sticker GridView. A long press shows a Toast holding the enlarged
 * sticker above the pressed cell and highlights that cell. Moving while still pressed retargets
 * both to the cell under the finger. Up, cancel or outside hides the preview and clears the
 * highlights. A Timer re-shows the Toast every second so it does not expire while held. The
 * container is asked not to intercept touches during the preview, so it does not take over the
 * drag.
 */
package com.netease.share.sticker.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.netease.share.sticker.R;
import com.netease.share.sticker.model.StickerCategory;
import com.netease.share.sticker.model.StickerItem;
import com.netease.share.sticker.util.DependentUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.Timer;
import java.util.TimerTask;

public class StickerPreviewHelper {
    private Context context;
    private GridView gridView;
    private ViewGroup container;
    private StickerCategory category;
    private Timer showTimer;
    private Toast previewToast = null;
    private View previewView   = null;
    /**
     * -1 means no preview; it stops the Toast being rebuilt while the finger stays on one cell.
     */
    private int previewingIndex = -1;
    /**
     * Set by a long click; it gates move handling until hidePreview clears it.
     */
    private boolean longPressed = false;
    /**
     * Offset of the grid's first cell in the category's list; startIndex 8 with grid position 3
     * previews sticker 11.
     */
    private int startIndex;

    public StickerPreviewHelper(Context context, GridView gridView, ViewGroup container,
            StickerCategory category, int startIndex) {
        this.context = context;
        this.gridView = gridView;
        this.container = container;
        this.category = category;
        this.startIndex = startIndex;
        init();
    }

    private void init() {
        gridView.setOnTouchListener(stickerTouchListner);
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int pos,
                    long id) {
                longPressed = true;
                showPreview(pos);
                setEmotionClickBg(gridView, view);
                // Returning true consumes the long click, so no item click follows it.
                return true;
            }
        });
    }

    private void startShowTimer() {
        // Cancels any earlier timer, so only one repeats at a time.
        stopShowTimer();
        showTimer = new Timer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (previewToast != null) {
                    previewToast.show();
                }
            }
        };
        // First run after one second, then every second.
        showTimer.schedule(timerTask, 1000, 1000);
    }

    private void stopShowTimer() {
        if (showTimer != null) {
            showTimer.cancel();
            showTimer = null;
        }
    }

    private void showPreview(int position) {
        // pointToPosition gives -1 off any cell, which hides the preview; the same position again
        // does nothing.
        if (position != -1 && position != previewingIndex) {
            previewingIndex = position;
            makePreviewToast(position);
            previewToast.show();
            startShowTimer();

            // Stops ancestors intercepting this gesture, until hidePreview releases them.
            container.requestDisallowInterceptTouchEvent(true);
        } else if (position == -1) {
            stopShowTimer();
            if (previewToast != null) {
                previewToast.cancel();
                previewToast = null;
            }
            previewingIndex = -1;
        }
    }

    public void hidePreview() {
        stopShowTimer();
        if (previewToast != null) {
            previewToast.cancel();
            previewToast = null;
        }
        longPressed = false;
        previewingIndex = -1;

        if (container != null) {
            container.requestDisallowInterceptTouchEvent(false);
        }
    }

    private void makePreviewToast(int position) {
        previewView = LayoutInflater.from(context).inflate(R.layout.emoticon_preivew_layout, null);
        if (previewToast == null) {
            previewToast = new Toast(context);
            previewToast.setDuration(Toast.LENGTH_SHORT);
        }
        RelativeLayout bgLayout = (RelativeLayout) previewView.findViewById(R.id.emoticon_bg_layout);
        // Treats position % 4 as the column: column 0 gets the left background variant, column 3
        // the right, and others the centre.
        switch (position % 4) {
            case 0:
                bgLayout.setBackgroundResource(R.drawable.emoticon_bg_left);
                break;
            case 3:
                bgLayout.setBackgroundResource(R.drawable.emoticon_bg_right);
                break;
            default:
                bgLayout.setBackgroundResource(R.drawable.emoticon_bg_center);
                break;
        }
        View v = gridView.getChildAt(position);
        Drawable bgDrawable = context.getResources().getDrawable(R.drawable.emoticon_bg_center);
        // Bubble height is the drawable's intrinsic height plus 40 px, but at least 130 dp.
        int bgHeigth = Math.max(bgDrawable.getIntrinsicHeight() + 40, ScreenUtil.dip2px(130));

        int xv[] = new int[2];
        v.getLocationInWindow(xv);
        // CENTER gravity offsets are measured from the screen centre, hence subtracting half the
        // screen size. Example: a cell at x=100, 80 wide, with screenMin 720 gives 100+40-360 =
        // -220. y places the bubble centre half its height above the cell top.
        int x = xv[0] + v.getWidth() / 2 - ScreenUtil.screenMin / 2;
        int y = xv[1] - bgHeigth / 2 - ScreenUtil.screenHeight / 2;
        previewToast.setGravity(Gravity.CENTER, x, y);
        previewToast.setView(previewView);

        load(previewView, startIndex + position);
    }

    private View.OnTouchListener stickerTouchListner = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Compared without masking, so multi-touch pointer actions fall through to false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    hidePreview();
                    cleanEmoticonClickBg((GridView) v);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (longPressed) {
                        final GridView gridView = (GridView) v;
                        int position = gridView.pointToPosition((int) event.getX(), (int) event.getY());
                        View view = gridView.getChildAt(position);
                        setEmotionClickBg(gridView, view);
                        showPreview(position);
                        // Consuming moves during a long-press drag keeps the grid from scrolling.
                        return true;
                    }
                    break;
            }
            // Other events go on to the grid's own handling, so clicks and long-press detection
            // still work.
            return false;
        }
    };

    private void cleanEmoticonClickBg(GridView gv) {
        if (gv != null) {
            int count = gv.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = gv.getChildAt(i);
                view.setBackgroundDrawable(null);
            }
        }
    }

    private void setEmotionClickBg(GridView gv, View v) {
        // Clearing every visible cell first leaves only one highlighted.
        cleanEmoticonClickBg(gv);
        if (v != null) {
            v.setBackgroundResource(R.drawable.emoji_ck_bg);
        }
    }

    private void load(View layout, int position) {

        StickerImageView imageView = (StickerImageView) layout.findViewById(R.id.sticker_base_iamge_view);
        final ProgressBar progress = (ProgressBar) layout.findViewById(R.id.sticker_preview_progressbar);

        String name = ((StickerItem) category.getStickers().get(position)).getIdentifier();
        boolean loaded = imageView.isStickerExist(name);
        // A stored sticker hides the spinner and shows at once; otherwise the spinner shows and
        // download runs.
        if (loaded) {
            progress.setVisibility(View.GONE);
            imageView.showView(context, false, name);
        } else {
            progress.setVisibility(View.VISIBLE);
            download(layout, position);
        }
    }

    private void download(View layout, int position) {
        category.fullUrl(((StickerItem) category.getStickers().get(position)).getName());
        StickerImageView imageView = (StickerImageView) layout.findViewById(R.id.sticker_base_iamge_view);
        final ProgressBar progress = (ProgressBar) layout.findViewById(R.id.sticker_preview_progressbar);

        String name = ((StickerItem) category.getStickers().get(position)).getIdentifier();
        DependentUtils.getWritePath(name, DependentUtils.StorageType.Sticker);
        imageView.loadAsResource(0);
    }
}
