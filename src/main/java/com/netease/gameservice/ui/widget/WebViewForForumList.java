/*
 * A WebView that shows forum post HTML. init enables JavaScript, hides the scrollbars, picks a
 * layout algorithm by API level and can block network images. loadDataWithBaseURL rewrites the
 * markup before loading: convertData turns media tags into links and flash tags into a notice, and
 * adjustLayout wraps the body in viewport and CSS rules on API 19 and above. The base URL is
 * always the forum host. Link taps open ForumWebActivity, and page completion is passed to an
 * optional listener.
 */
package com.netease.gameservice.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.gameservice.ui.activity.ForumWebActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.NetWorkHelper;

public class WebViewForForumList extends WebView {

	private static final String TAG = WebViewForForumList.class.getSimpleName();
	private Context mContext;
	private OnPageFinishedListener mOnPageFinishedListener = null;
	
	public WebViewForForumList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public WebViewForForumList(Context context) {
		super(context);
		init(context);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context context) {
		mContext = context;		
		setWebChromeClient(new MyWebChromeClient());
		setWebViewClient(new MyWebViewClient());
		setSaveEnabled(true);
		
		getSettings().setJavaScriptEnabled(true);
		// On API 19 and above the NORMAL algorithm is paired with the CSS injected by
		// adjustLayout; older versions rely on SINGLE_COLUMN instead.
		if (Build.VERSION.SDK_INT >= 19) {
			getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		} else {
			getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		}
		
		setScrollContainer(false);
		setHorizontalScrollBarEnabled(false);
		setHorizontalScrollbarOverlay(false);
		setVerticalScrollBarEnabled(false);
		setVerticalScrollbarOverlay(false);
		
		// The "forum_image_types" preference is read only when the reported network type is not 4;
		// in that case a true value blocks network images.
		if (NetWorkHelper.getNetworkType(getContext()) != 4) {
			boolean blockImage = AppDataHelper.getInstance(getContext()).getBoolean("forum_image_types", false);
			if (blockImage) {
				getSettings().setBlockNetworkImage(true);
			}
		}
		
		// Returning true consumes every long press, so the WebView's own long-press handling never
		// runs.
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}
	
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		// Tags are converted before the page is wrapped, so adjustLayout cuts its fixed-length
		// prefix and suffix from markup that is already converted.
		data = convertData(data);
		
		if (Build.VERSION.SDK_INT >= 19) {
			data = adjustLayout(data);
		}
		
		baseUrl = "http://" + ForumHelper.getHost(mContext) + "/";
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	private String convertData(String data) {
		// Every "file=" in the text becomes "src=", including any that appear in visible text.
		data = data.replace("file=", "src=");
		
		String startMediaFlag = "[media=";
		String endMediaFlag = "[/media]";
		while (true) {
			int startMediaIndex = data.indexOf(startMediaFlag);
			int endMediaIndex = data.indexOf(endMediaFlag, startMediaIndex);
			if (startMediaIndex >= 0 && endMediaIndex >= 0) {
				String media = data.substring(startMediaIndex, endMediaIndex + endMediaFlag.length());
				int startHttpIndex = media.indexOf("http://");
				int endHttpIndext = media.indexOf(endMediaFlag);
				if (startHttpIndex >= 0 && endHttpIndext >= 0) {
					String http = media.substring(startHttpIndex, endHttpIndext);
					String link = "<a href=\"" + http + "\" target=\"_blank\">点击观看视频</a>";
					data = data.replace(media, link);
				} else {
					break;
				}
			} else {
				break;
			}
		}
		
		String startFlashFlag = "[flash]";
		String endFlashFlag = "[/flash]";
		while (true) {
			int startFlashIndex = data.indexOf(startFlashFlag);
			int endFlashIndex = data.indexOf(endFlashFlag, startFlashIndex);
			if (startFlashIndex >= 0 && endFlashIndex >= 0) {
				String flash = data.substring(startFlashIndex, endFlashIndex + endFlashFlag.length());
				// Every [flash]...[/flash] block is replaced by a fixed notice; the loop stops
				// once no complete pair is left.
				data = data.replace(flash, "[ Flash 视频请登录PC论坛观看 ]");
			} else {
				break;
			}
		}
		
		return data;
	}
	
	private String adjustLayout(String data) {
		String head = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"><style>*{width:100%!important;margin: 0!important;important;box-sizing: border-box!important;}html,body{overflow-y: hidden;}img{max-width: 100%!important;width: auto!important;}</style></head>";
		// Drops the first 12 and last 14 characters of data and wraps what remains; data shorter
		// than 26 characters makes substring throw StringIndexOutOfBoundsException.
		data = "<html>" + head + "<body>" + data.substring(12, data.length() - 14) + "</body></html>";
		
		return data;
	}
	
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogHelper.i(TAG, url);
			if (url.contains("attachment.php") || url.contains("goto=findpost")) {
				
			} else {
				Intent intent = new Intent(getContext(), ForumWebActivity.class);
				intent.putExtra("url", url);
				getContext().startActivity(intent);
			}
			
			return true;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			LogHelper.i(TAG, url);
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mOnPageFinishedListener != null) {
				mOnPageFinishedListener.onPageFinished();
			}
		}
	}
	
	class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}
	
	public interface OnPageFinishedListener {
		public void onPageFinished();
	}
	
	public void setOnPageFinishedListener(OnPageFinishedListener onPageFinishedListener) {
		mOnPageFinishedListener = onPageFinishedListener;
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Logs the raw measure specs, which pack the mode and size into one int, not plain pixel
        // sizes.
        LogHelper.i(TAG, "onMeasure: width:" + widthMeasureSpec + "  height:" + heightMeasureSpec);
    }
}
