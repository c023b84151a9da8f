/*
 * Builds a fixed grid of 48 emotion tokens and shows each one's image, decoding bitmaps off the UI
 * thread. getView inflates a cell, stores its position in a ViewHolder and starts a SetImageTask.
 * The task's background step maps the token to a drawable resource id through VIPChatUtils. It
 * looks in the application image cache under a prefixed key, and on a miss it decodes the bitmap
 * and stores it there. onPostExecute then sets the bitmap on the cell's ImageView on the UI
 * thread.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.util.VIPChatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情ImageView适配器
 */
public class ChatEmotionAdapter extends BaseAdapter {

	/**
	 * Position i holds the token for emotion number i + 1, and getItem returns these strings
	 * unchanged.
	 */
	public List<String> mEmotionNameList = new ArrayList<String>();
	private Context mContext;
	private LayoutInflater mInflater;
	private static final String EMOTION_CACHE_KEY = "emotion_cache_ckey_";

	public ChatEmotionAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// Numbers are zero-padded to three digits, so i = 7 gives "[emoji ajmd007_0_png]" and i =
		// 12 gives "[emoji ajmd012_0_png]".
		for (int i = 1; i <= 48; i++) {
			if (i < 10) {
				mEmotionNameList.add("[emoji ajmd00" + i + "_0_png]");
			} else if (i < 100) {
				mEmotionNameList.add("[emoji ajmd0" + i + "_0_png]");
			} else if (i < 1000) {
				mEmotionNameList.add("[emoji ajmd" + i + "_0_png]");
			}
		}
	}

	@Override
	public int getCount() {
		return mEmotionNameList.size();
	}

	@Override
	public Object getItem(int position) {
		return mEmotionNameList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh cell is inflated on every call and convertView is not reused, so each call also
		// starts its own decode task.
		View view = mInflater.inflate(R.layout.emotion_item, parent, false);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.emotionImageView = (ImageView) view
				.findViewById(R.id.emotion_imageview);
		viewHolder.position = position;

		SetImageTask setImageTask = new SetImageTask();
		setImageTask.execute(viewHolder);
		return view;
	}

	/**
	 * 异步设置图片
	 */
	private class SetImageTask extends AsyncTask<ViewHolder, Void, ViewHolder> {

		@Override
		protected ViewHolder doInBackground(ViewHolder... params) {
			ViewHolder viewHolder = params[0];
			try {
				int resourceId = VIPChatUtils.getResourceId(mContext,
						mEmotionNameList.get(viewHolder.position));
				// Keying by resource id lets every cell that shows the same drawable share one
				// cached bitmap.
				String key = EMOTION_CACHE_KEY + resourceId;
				Bitmap bitmap = ((GameServiceApplication) mContext
						.getApplicationContext()).getImageCache().getBitmap(key);
				if (bitmap != null) {
					viewHolder.bitmap = bitmap;
				} else {
					viewHolder.bitmap = BitmapFactory.decodeResource(
							mContext.getResources(), resourceId);
					((GameServiceApplication) mContext
							.getApplicationContext()).getImageCache()
							.putBitmap(key, viewHolder.bitmap);
				}
			} catch (Exception e) {
				// On any exception or OutOfMemoryError the bitmap stays null, and onPostExecute
				// then sets a null bitmap on the cell.
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			return viewHolder;
		}

		@Override
		protected void onPostExecute(ViewHolder viewHolder) {
			viewHolder.emotionImageView.setImageBitmap(viewHolder.bitmap);
		}
	}

	/**
	 * 辅助View
	 */
	static class ViewHolder {
		public Bitmap bitmap;
		public ImageView emotionImageView;
		public int position;
	}
}
