/*
 * Binds a list of chat message entities to rows whose layout depends on each entity's type: 1 to 3
 * are the user's own messages on the right, 4 to 6 are GM messages on the left, and 7 is a centred
 * evaluate prompt. For types 1 to 6, getView fills in the time and text and sets the avatar. It
 * then shows text, a local emotion GIF resource, or a remote picture fetched through Volley's
 * ImageLoader and the shared LRU cache. Clicks on the evaluate button and long presses on the text
 * are passed by position to optional listeners. getView casts the parent's context to Activity,
 * and to ManagerOnlineActivity for picture taps.
 */
package com.netease.gameservice.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ChatMessageEntity;
import com.netease.gameservice.ui.activity.ImageViewerActivity;
import com.netease.gameservice.ui.activity.ManagerOnlineActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ImageLruCache;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * 聊天内容的适配器类，控制layout的填充
 */
public class ChatMessageViewAdapter extends BaseAdapter {

    /**
     * The caller's list is held by reference, so the rows reflect whatever that list holds when
     * the view is rebuilt.
     */
    private List<ChatMessageEntity> mDataList;
    private LayoutInflater mInflater;
    private RequestQueue mRequestQueue;
    private ImageLruCache mImageLruCache;
    private ImageLoader mImageLoader;
    private OnClickEvaluateListener mOnClickEvaluateListner;
    private OnTextViewLongClickListener mOnTextViewLongClickListener;

    public interface OnClickEvaluateListener {
        void onClick(int position);
    }

    public interface OnTextViewLongClickListener {
        void onClick(int position);
    }

    public ChatMessageViewAdapter(Context context, List<ChatMessageEntity> dataList) {
        mDataList = dataList;
        mInflater = LayoutInflater.from(context);
        mRequestQueue = ((GameServiceApplication) context.getApplicationContext())
                .getVolleyRequestQueue();
        mImageLruCache = ImageLruCache.getInstance(context);
        // This single loader serves picture messages, backed by the application's Volley queue and
        // the ImageLruCache instance.
        mImageLoader = new ImageLoader(mRequestQueue, mImageLruCache);
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        final ChatMessageEntity entity = mDataList.get(position);
        // Returns the raw entity type, a value from 1 to 7 as getView interprets it.
        return entity.getType();
    }

    /**
     * 评价结果点击事件监听器
     */
    public void setOnEvaluateButtonClickListener(OnClickEvaluateListener onClickEvaluateListner) {
        mOnClickEvaluateListner = onClickEvaluateListner;
    }

    public void setOnTextViewLongClickListener(OnTextViewLongClickListener onTextViewLongClickListener) {
        mOnTextViewLongClickListener = onTextViewLongClickListener;
    }

    /**
     * 创建layout，将控件绑定
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ChatMessageEntity entity = mDataList.get(position);
        int messageType = entity.getType();

        // 1-3: 自己发送的消息，4-6: GM发送的消息，7: 评价消息
        if (messageType == 3 || messageType == 1 || messageType == 2) {
            // Each call inflates a fresh row for its side of the screen and replaces whatever
            // convertView was passed in.
            convertView = mInflater.inflate(R.layout.chatting_item_right, parent, false);
        } else if (messageType == 6 || messageType == 4 || messageType == 5) {
            convertView = mInflater.inflate(R.layout.chatting_item_left, parent, false);
        } else if (messageType == 7) {
            convertView = mInflater.inflate(R.layout.chatting_item_middle, parent, false);
            // Type 7 rows have only the evaluate button. The row returns early without a
            // ViewHolder, and a tap passes this row's position to the listener if one is set.
            Button evaluateButton = (Button) convertView.findViewById(R.id.evaluate_button);
            evaluateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickEvaluateListner != null) {
                        mOnClickEvaluateListner.onClick(position);
                    }
                }
            });
            return convertView;
        }

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.ivUserHead = (RoundedImageView) convertView.findViewById(R.id.iv_userhead);
        viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
        viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
        viewHolder.gvContent = (GifImageView) convertView.findViewById(R.id.emotion_gif);
        viewHolder.messageType = messageType;
        viewHolder.tvSendTime.setText(entity.getDate());
        viewHolder.tvContent.setText(entity.getText());

        // 非系统信息设置头像
        if (messageType == 1 || messageType == 2 || messageType == 3) {
            // A send state of 2 shows the failure marker on the user's own message; any other
            // state hides it.
            if (entity.getSendSate() == 2) {
                convertView.findViewById(R.id.tv_send_fail).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.tv_send_fail).setVisibility(View.GONE);
            }
            // Own messages take the user's avatar, while GM messages load theirs through
            // setGmHead.
            Commons.setAvatar((Activity) parent.getContext(), viewHolder.ivUserHead);
        } else if (messageType == 4 || messageType == 6 || messageType == 5) {
            setGmHead((Activity) parent.getContext(), viewHolder.ivUserHead);
        }

        // 2/5: 表情，1/4: 文字，3/6: 图片
        if (messageType == 5 || messageType == 2) {
            viewHolder.tvContent.setVisibility(View.GONE);
            viewHolder.gvContent.setVisibility(View.VISIBLE);
            try {
                // Emotion messages show the entity's resource id directly in the GIF view, sized
                // to message_emotion_size. An OutOfMemoryError while loading is logged and the row
                // is still returned.
                viewHolder.gvContent.setImageResource(entity.getResourceId());
                ViewGroup.LayoutParams layoutParams = viewHolder.gvContent.getLayoutParams();
                layoutParams.width = parent.getResources().getDimensionPixelSize(R.dimen.message_emotion_size);
                layoutParams.height = parent.getResources().getDimensionPixelSize(R.dimen.message_emotion_size);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else if (messageType == 4 || messageType == 1) {
            viewHolder.tvContent.setVisibility(View.VISIBLE);
            viewHolder.gvContent.setVisibility(View.GONE);

        } else if (messageType == 6 || messageType == 3) {
            viewHolder.tvContent.setVisibility(View.GONE);
            viewHolder.gvContent.setVisibility(View.VISIBLE);
            final String imageUrl = Commons.convertToScaledImgUrl(entity.getUrl(), 200, 0);
            try {
                // Commons.convertToScaledImgUrl rewrites the entity URL with 200 and 0. If the
                // result fails verifyURL, the placeholder is shown and no request is made.
                if (Commons.verifyURL(imageUrl)) {
                    // picture_loading is used both while the request runs and when it fails.
                    ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                            viewHolder.gvContent, R.drawable.picture_loading, R.drawable.picture_loading);
                    mImageLoader.get(imageUrl, listener);
                } else {
                    viewHolder.gvContent.setImageResource(R.drawable.picture_loading);
                }

                ViewGroup.LayoutParams layoutParams = viewHolder.gvContent.getLayoutParams();
                layoutParams.width = parent.getResources().getDimensionPixelSize(R.dimen.message_picture_size);
                layoutParams.height = parent.getResources().getDimensionPixelSize(R.dimen.message_picture_size);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            viewHolder.gvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ManagerOnlineActivity activity = (ManagerOnlineActivity)parent.getContext();
                    String url = imageUrl;
                    Intent i = new Intent(activity,ImageViewerActivity.class);
                    // The viewer receives the URL followed by ";ImageList=" and the URL again, so
                    // the list holds just this one picture.
                    i.putExtra("url",url + ";ImageList=" + url);
                    activity.startActivity(i);
                }
            });
        }

        // The long-press listener is attached for every type from 1 to 6, even when the text view
        // is hidden. It returns true so the press is consumed whether or not a listener is set.
        viewHolder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnTextViewLongClickListener != null) {
                    mOnTextViewLongClickListener.onClick(position);
                }
                return true;
            }
        });

        return convertView;
    }

    private void setGmHead(Activity activity, ImageView avatarIv) {
        // The stored preference is split on commas, and only its third part is used as the GM
        // avatar URL. It is loaded only when there are exactly three parts and that part passes
        // verifyURL. For example, a value with three comma-separated fields ending in a valid URL
        // loads that URL, while a missing value or any other count shows avatar_default.
        String[] array = AppDataHelper.getInstance(activity).getString(
                "account_gameid_gm_avatar_url", "").split(",");
        int defAvatarResId = R.drawable.avatar_default;
        if (array.length == 3 && Commons.verifyURL(array[2])) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                    avatarIv, defAvatarResId, defAvatarResId);
            // A new ImageLoader is built on each call, using the application's image cache rather
            // than this adapter's mImageLruCache.
            ImageLoader imageLoader = new ImageLoader(
                    ((GameServiceApplication) activity.getApplication()).getVolleyRequestQueue(),
                    ((GameServiceApplication) activity.getApplication()).getImageCache());
            imageLoader.get(array[2], listener);
        } else {
            avatarIv.setImageResource(defAvatarResId);
        }
    }

    /**
     * 辅助View
     */
    static class ViewHolder {
        /**
         * The holder is built anew in each getView call and only groups that row's views for that
         * call.
         */
        public RoundedImageView ivUserHead;
        public TextView tvSendTime;
        public TextView tvContent;
        public GifImageView gvContent;
        public int messageType;
    }
}
