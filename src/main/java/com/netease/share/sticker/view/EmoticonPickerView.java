/*
 * Builds the emoticon picker: a row of tab buttons in a horizontal scroller, a pager of emoji or
 * sticker grids with page dots, an optional send button and a sticker shop entrance. Tab ids are
 * fixed: 0 is the latest-used stickers, 1 the emojis, and 2 onward each StickerManager category in
 * list order, so category index = tab id − 2. A tab click updates the buttons, decides send-button
 * visibility and hands the chosen content to a lazily created EmoticonView. Callers show it with
 * show(listener); when position memory is on, the selected tab's category name is kept in
 * SharedPreferences and restored on show.
 */
package com.netease.share.sticker.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.share.sticker.R;
import com.netease.share.sticker.model.StickerCategory;
import com.netease.share.sticker.model.StickerManager;
import com.netease.share.sticker.util.ScreenUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * emoj view
 */
public class EmoticonPickerView extends LinearLayout {

    // 存放上次选择表情类别key值
    private static final String LAST_SELECTED_CATEGORY = "key_category";
    private static final String SP_FILE_NAME_STRING = "sticker";

    /**
     * Tab id of the emoji tab; 0 and 2 onward are sticker tabs.
     */
    final int emoji_index = 1;

    private Context context;

    private View stickerShopEntrance;

    /**
     * Set once the tabs are built, so show(listener) builds them only the first time;
     * onStickerChange rebuilds them unconditionally.
     */
    private boolean stickersLoaded = false;

    private EmoticonView gifView; //用来显示view的，包括Emoij，包括贴纸

    private ViewPager currentEmojiPage;

    private LinearLayout emojiLayoutBottom; //已选中的小点

    private IEmojiSelectedListener listener;

    /**
     * Whether the send button belongs on the emoji tab; set by enableSendButton and
     * disableSendButton, cleared by hideSendButton, and checked on every tab click.
     */
    private boolean needShowSendButtonInEmoji;

    private boolean emojiOnly = false;

    /**
     * Stays false with the one-argument constructor; the XML constructors read the style
     * attribute, which defaults to true.
     */
    private boolean remeberPosition = false;

    private boolean topDivider = false;

    private HorizontalScrollView scrollView;

    private LinearLayout tabView;

    private View sendLayout;
    private View sendButton;

    public EmoticonPickerView(Context context) {
        super(context);
        init(context);
    }

    public EmoticonPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        // Runs after init and, when inflated from XML, before onFinishInflate calls setupEmojView,
        // so topDivider is already set there.
        handleStyledAttribute(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public EmoticonPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        handleStyledAttribute(attrs);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // 当view slide之前应该先让toast消失
        if (visibility != View.VISIBLE) {
            if (gifView != null) {
                gifView.hideEmojisToast();
            }
        }
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.emoji_layout, this);
        // Inflated without a parent so locateStickerShopEntrance can attach it either to the tab
        // strip or to the scroller's parent.
        stickerShopEntrance = layoutInflater.inflate(R.layout.sticker_shop_entrance, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupEmojView();
    }

    private void handleStyledAttribute(AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EmoticonPickerView);
        emojiOnly = ta.getBoolean(R.styleable.EmoticonPickerView_emoji_only, false);
        remeberPosition = ta.getBoolean(R.styleable.EmoticonPickerView_remeber_position, true);
        topDivider = ta.getBoolean(R.styleable.EmoticonPickerView_top_divider, false);
        ta.recycle();
    }

    /**
     * Listener first, because EmoticonView keeps the listener it is created with; then the tabs,
     * built once; then the initial tab.
     */
    public void show(IEmojiSelectedListener listener) {
        setListener(listener);
        loadStickers();
        show();
    }

    public void setListener(IEmojiSelectedListener listener) {
        // A null listener is only logged, keeping any earlier one.
        if (listener != null) {
            this.listener = listener;
        } else {
            Log.i(SP_FILE_NAME_STRING, "listener is null");
        }
    }

    private void sendButtonFadeIn() {
        // Acts only on a change of visibility; the shop entrance is then re-placed because its
        // position depends on whether the send layout is visible.
        if (sendLayout.getVisibility() != View.VISIBLE) {
            sendLayout.setVisibility(View.VISIBLE);
            locateStickerShopEntrance();
        }
    }

    private void sendButtonFadeOut() {
        if (sendLayout.getVisibility() != View.GONE) {
            sendLayout.setVisibility(View.GONE);
            locateStickerShopEntrance();
        }
    }

    /**
     * Shows the send layout now; later tab clicks show it only on the emoji tab.
     */
    public void enableSendButton(OnClickListener onSendBtnClickListener) {
        needShowSendButtonInEmoji = true;
        sendButtonFadeIn();
        sendButton.setEnabled(true);
        sendLayout.setOnClickListener(onSendBtnClickListener);
    }

    /**
     * Keeps the layout visible with the button disabled and no click listener.
     */
    public void disableSendButton() {
        needShowSendButtonInEmoji = true;
        sendButtonFadeIn();
        sendButton.setEnabled(false);
        sendLayout.setOnClickListener(null);
    }

    public void hideSendButton() {
        needShowSendButtonInEmoji = false;
        sendButtonFadeOut();
    }

    protected void setupEmojView() {
        currentEmojiPage = (ViewPager) findViewById(R.id.scrPlugin);
        emojiLayoutBottom = (LinearLayout) findViewById(R.id.layout_scr_bottom);

        tabView = (LinearLayout) findViewById(R.id.emoj_tab_view);
        scrollView = (HorizontalScrollView) findViewById(R.id.emoj_tab_view_container);

        sendLayout = findViewById(R.id.send_layout);
        sendButton = findViewById(R.id.send_button);

        // The send layout starts hidden until enableSendButton or disableSendButton is called.
        hideSendButton();

        if (topDivider) {
            findViewById(R.id.top_divider_line).setVisibility(View.VISIBLE);
        }
    }

    private void loadStickers() {
        if (!stickersLoaded) {
            reloadStickers();
            stickersLoaded = true;
        }
    }

    /**
     * reload stickers and show the picker
     */
    private void onStickerChange() {
        reloadStickers();
        show();
    }

    /**
     * Rebuilds every tab button from scratch: latest-used first, emoji second, then one per
     * category, so each button id equals its child position in tabView, which onEmoticonBtnPushed
     * and setSelectedVisible rely on. In emoji-only mode the whole tab strip is hidden instead.
     */
    private void reloadStickers() {
        if (emojiOnly) {
            scrollView.setVisibility(GONE);
        } else {
            StickerManager stickerManager = StickerManager.getInstance();
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEmoticonBtnPushed(view.getId());
                }
            };
            // This also detaches the shop entrance if it sat in the strip;
            // locateStickerShopEntrance appends it again after the buttons.
            tabView.removeAllViews();

            int count = 0;

            PushImageButton imageButton = addEmoticonTabBtn(count++, onClickListener);
            setPushButtomImage(imageButton, stickerManager.getLatestStickers());

            imageButton = addEmoticonTabBtn(count++, onClickListener);
            imageButton.setNormalImageId(R.drawable.emoji_icon_inactive);
            imageButton.setPushedImageId(R.drawable.emoji_icon);

            List<StickerCategory> categories = stickerManager.getCategories();
            StickerCategory category;
            for (Iterator<StickerCategory> iterator = categories.iterator(); iterator.hasNext(); ) {
                category = iterator.next();
                imageButton = addEmoticonTabBtn(count++, onClickListener);
                setPushButtomImage(imageButton, category);
            }

            locateStickerShopEntrance();
        }
    }

    private void locateStickerShopEntrance() {
        // A view can have only one parent, so it is detached before being added again.
        removeStickerShopEntrance();
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        tabView.measure(widthMeasureSpec, heightMeasureSpec);
        // Despite its name, this is the strip's full unconstrained width.
        int iconHeight = tabView.getMeasuredWidth();
        int buttonWidth = ScreenUtil.dip2px(50);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(buttonWidth,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // When the send layout is hidden and strip plus entrance are wider than the screen, the
        // entrance is pinned in the scroller's parent; otherwise it becomes the strip's last
        // child. E.g. a 1050 px strip, a 150 px entrance and a 1080 px screen give 1200 > 1080, so
        // it is pinned.
        if (sendLayout.getVisibility() != View.VISIBLE && iconHeight + buttonWidth
                > ScreenUtil.screenWidth) {
            LinearLayout parentViewGroup = (LinearLayout) scrollView.getParent();
            parentViewGroup.addView(stickerShopEntrance, layoutParams);
        } else {
            tabView.addView(stickerShopEntrance, layoutParams);
        }
    }

    private void removeStickerShopEntrance() {
        if (stickerShopEntrance.getParent() != null) {
            ViewGroup viewGroup = (ViewGroup) stickerShopEntrance.getParent();
            viewGroup.removeView(stickerShopEntrance);
        }
    }

    private PushImageButton addEmoticonTabBtn(int buttonId, OnClickListener onClick) {
        LinearLayout tabView = (LinearLayout) findViewById(R.id.emoj_tab_view);
        PushImageButton emotBtn = new PushImageButton(context);
        emotBtn.setNormalBkResId(R.drawable.sticker_button_background_normal_layer_list);
        emotBtn.setPressedBkResId(R.drawable.sticker_button_background_pressed_layer_list);
        emotBtn.setId(buttonId);
        emotBtn.setOnClickListener(onClick);
        tabView.addView(emotBtn);

        // Read after addView, which gives the button its default layout params to edit.
        ViewGroup.LayoutParams emojBtnLayoutParams = emotBtn.getLayoutParams();
        emojBtnLayoutParams.width = ScreenUtil.dip2px(50);
        emojBtnLayoutParams.height = ScreenUtil.dip2px(44);
        emotBtn.setLayoutParams(emojBtnLayoutParams);
        emotBtn.setScaleType(ImageView.ScaleType.CENTER);
        return emotBtn;
    }

    /**
     * Inactive icon becomes the normal image and active icon the pushed image; a null stream
     * leaves that image unset, and an IOException is only printed.
     */
    private void setPushButtomImage(PushImageButton imageButton, StickerCategory category) {
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            inputStream=category.inactiveSmallIconImageIs(context);
            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                imageButton.setNormalImage(bitmap);
                inputStream.close();
            }
            inputStream=category.smallIconImageIs(context);
            if (inputStream!=null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                imageButton.setPushedImage(bitmap);
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void onEmoticonBtnPushed(int buttonId) {
        // The send button shows only on the emoji tab, and only after a send-button method has
        // asked for it.
        if (needShowSendButtonInEmoji) {
            if (buttonId == emoji_index) {
                sendButtonFadeIn();
            } else {
                sendButtonFadeOut();
            }
        } else {
            hideSendButton();
        }

        LinearLayout tabView = (LinearLayout) findViewById(R.id.emoj_tab_view);
        int count = tabView.getChildCount();
        // Leaves exactly the clicked tab pushed by comparing child position with the tab id;
        // children that are not PushImageButton, like the shop entrance, are skipped.
        for (int i = 0; i < count; i++) {
            View view = tabView.getChildAt(i);
            if (view instanceof PushImageButton) {
                PushImageButton image = (PushImageButton) view;
                if (image.isPush() && i != buttonId) {
                    ((PushImageButton) view).setPush(false);
                } else if (!image.isPush() && i == buttonId) {
                    ((PushImageButton) view).setPush(true);
                }
            }
        }
        showEmotPager(buttonId);
    }

    private void showEmotPager(int index) {
        if (gifView == null) {
            gifView = new EmoticonView(context, listener, currentEmojiPage,
                    emojiLayoutBottom);
        }
        // The emoji tab saves an empty name, which initEmoticonIndex reads back as the emoji tab.
        if (index == emoji_index) {
            gifView.showEmojis();
            rememberPosition("");
        } else {
            StickerManager stickerManager = StickerManager.getInstance();
            StickerCategory category;
            if (index == 0) {
                category = stickerManager.getLatestStickers();
            } else {
                // E.g. tab 3 shows categories.get(1).
                category = stickerManager.getCategories().get(index - 2);
            }
            gifView.showStickers(category);
            rememberPosition(category.getName());
        }
    }

    /**
     * Used in emoji-only mode, where no tabs exist and nothing is remembered.
     */
    private void showEmojiView() {
        if (gifView == null) {
            gifView = new EmoticonView(context, listener, currentEmojiPage,
                    emojiLayoutBottom);
        }
        gifView.showEmojis();
    }

    private void show() {
        if (listener == null) {
            Log.i(SP_FILE_NAME_STRING, "show picker view when listener is null");
        }

        if (emojiOnly) {
            showEmojiView();
        } else if (remeberPosition) {
            initEmoticonIndex();
        } else {
            onEmoticonBtnPushed(emoji_index);
            setSelectedVisible(emoji_index);
        }
    }

    /**
     * Maps the stored name back to a tab id: empty or unknown names give 1 (emojis), "latest"
     * gives 0, and a category at list position i gives i + 2. E.g. with categories [a, b] and a
     * stored "b", the loop stops at i = 1 and tab 3 is selected.
     */
    private void initEmoticonIndex() {
        String category = getLastSelectedCategory(getContext());
        int index;
        if (TextUtils.isEmpty(category)) {
            index = 1; //0:latest 1:emojis 2:category1
        } else if (!category.equals("latest")) {
            List<StickerCategory> categories = StickerManager.getInstance().getCategories();
            int i = 0;
            for (i = 0; i < categories.size(); i++) {
                StickerCategory stickerCategory = categories.get(i);
                if (category.equals(stickerCategory.getName())) {
                    break;
                }
            }
            if (i == categories.size()) {
                index = 1;
            } else {
                index = i + 2;
            }
        } else {
            index = 0;
        }
        onEmoticonBtnPushed(index);
        setSelectedVisible(index);
    }

    /**
     * Scrolls the tab strip after a 100 ms delay, giving layout time to run, so the selected tab
     * ends up in view.
     */
    private void setSelectedVisible(final int index) {
        Handler handler = new Handler(getContext().getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // With no strip width yet, another attempt is scheduled 100 ms later; this run
                // still continues below.
                if (scrollView.getChildAt(0).getWidth() == 0) {
                    Handler handler = new Handler(getContext().getMainLooper());
                    handler.postDelayed(this, 100);
                }
                int x = -1;
                LinearLayout tabView = (LinearLayout) findViewById(R.id.emoj_tab_view);
                if (hasNewStickers()) {
                    x = scrollView.getChildAt(0).getWidth();
                } else {
                    View view = tabView.getChildAt(index);
                    // Scrolls just far enough that the tab's right edge meets the scroller's:
                    // right edge 900 px in a 720 px scroller gives x = 180. A tab already in view
                    // leaves x at -1, so no scroll.
                    if (view != null && view.getRight() > scrollView.getWidth()) {
                        x = view.getRight() - scrollView.getWidth();
                    }
                }
                if (x != -1) {
                    scrollView.smoothScrollTo(x, 0);
                }
            }
        };
        handler.postDelayed(runnable, 100);
    }

    private void rememberPosition(String category) {
        if (remeberPosition) {
            saveLastSelectedCategory(getContext(), category);
        }
    }

    /**
     * Constant false, so setSelectedVisible always takes the per-tab branch.
     */
    private boolean hasNewStickers() {
        return false;
    }

    private String getLastSelectedCategory(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(SP_FILE_NAME_STRING,
                        Context.MODE_PRIVATE);
        // Empty string when nothing is saved, which initEmoticonIndex treats as the emoji tab.
        return prefs.getString(LAST_SELECTED_CATEGORY, "");
    }

    private void saveLastSelectedCategory(Context context, String category) {
        SharedPreferences prefs =
                context.getSharedPreferences(SP_FILE_NAME_STRING, Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread.
        prefs.edit().putString(LAST_SELECTED_CATEGORY, category).commit();
    }
}
