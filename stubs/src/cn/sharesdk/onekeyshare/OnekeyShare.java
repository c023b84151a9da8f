/*
 * Stand-in for ShareSDK's one-key share (cn.sharesdk.onekeyshare), from a sign-in and sharing
 * service that is not to be had, not rebuilt: a plain stand-in that lets the app's code run.
 * It keeps the fields set (title, text, url, and the image CheckImageTask found); show lists
 * the platforms in a dialog, and a share on the chosen platform reports its fields back to
 * the listener, which shows them in a toast.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformStandIn;

public class OnekeyShare {
	private static final String[] PLATFORMS = { "Wechat", "WechatMoments", "SinaWeibo", "QQ" };

	private final HashMap<String, Object> mFields = new HashMap<String, Object>();
	private boolean mDialogMode;
	private boolean mDisableSSO;

	public void disableSSOWhenAuthorize() {
		mDisableSSO = true;
	}

	public void setUrl(String url) {
		mFields.put("url", url);
	}

	public void setTitle(String title) {
		mFields.put("title", title);
	}

	public void setText(String text) {
		mFields.put("text", text);
	}

	public void setDialogMode() {
		mDialogMode = true;
	}

	void setImageUrl(String imageUrl) {
		mFields.put("imageUrl", imageUrl);
	}

	void setImagePath(String imagePath) {
		mFields.put("imagePath", imagePath);
	}

	void show(final Context context) {
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			share(context, PLATFORMS[0]);
			return;
		}
		Object title = mFields.get("title");
		new AlertDialog.Builder(context)
				.setTitle(title == null ? "" : title.toString())
				.setItems(PLATFORMS, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						share(context, PLATFORMS[which]);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void share(final Context context, String name) {
		Platform platform = PlatformStandIn.create(name);
		platform.SSOSetting(mDisableSSO);
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				Toast.makeText(context, "Shared to " + platform.getName() + ": " + res,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				Toast.makeText(context, "Share failed: " + t, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel(Platform platform, int action) {
			}
		});
		PlatformStandIn.share(platform, mFields);
	}
}
