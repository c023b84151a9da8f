/*
 * Asks the forum service in the background whether the stored account is a visitor, storing cookie
 * data when it is not, and for a visitor opens a dialog that registers a forum user name.
 * isVisitor and registerForum share one request scheme: a JSON object of stored settings is
 * RC4-encrypted, Base64- and URL-encoded, sent by HTTP GET with the sid, and the reply is
 * decrypted with the same key. onPostExecute wires the dialog's buttons, ForumRegisterTask
 * performs the registration and sets the dialog state, and the dismiss listener passes the final
 * status to OnCheckListener. Every use of the context goes through a weak reference that may
 * return null.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogForInput;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class CheckIfIsVisitorTaskX32 extends AsyncTask<Context, Void, Boolean> {

	private static final String TAG = CheckIfIsVisitorTaskX32.class.getSimpleName();

	private WeakReference<Context> mContextReference;

	private OnCheckListener mOnCheckListener;

	private DialogForInput mDialog;
	/**
	 * True after the cancel button or a dialog cancel; on dismiss it triggers the long cancel tip.
	 */
	private boolean mCancelByUser;

	public CheckIfIsVisitorTaskX32(Context context) {
		mContextReference = new WeakReference<Context>(context);
	}

	public CheckIfIsVisitorTaskX32(Context context, OnCheckListener listener) {
		mContextReference = new WeakReference<Context>(context);
		mOnCheckListener = listener;
	}

	/**
	 * Uses the weak context rather than the argument, returning null once the context is
	 * collected.
	 */
	@Override
	protected Boolean doInBackground(Context... context) {
		if (mContextReference.get() != null) {
			return isVisitor(mContextReference.get());
		} else {
			return null;
		}
	}

	/**
	 * A null or false result goes straight to onCheckDone(false); a visitor with no context left
	 * gets onCheckFail; otherwise the dialog is built and shown.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		// 是访客
		if (result != null && result == true) {
			if (mContextReference.get() == null) {
				if (mOnCheckListener != null) {
					mOnCheckListener.onCheckFail("检查失败");
				}
			} else {
				mDialog = new DialogForInput(mContextReference.get(), R.style.NoTitleDialog);
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mCancelByUser = true;
					}
				});
				// Fires after any dismissal; the listener receives false only when registration
				// moved the dialog to state 3.
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (mCancelByUser && mContextReference.get() != null) {
							Commons.showTips(mContextReference.get(), "取消注册，将不能正常体验发帖、回帖等功能",
									Toast.LENGTH_LONG);
						}
						if (mOnCheckListener != null) {
							mOnCheckListener.onCheckDone(mDialog.getState() != 3);
						}
					}
				});
				mDialog.setOnCancelClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mCancelByUser = true;
						mDialog.dismiss();
					}
				});
				// Dispatch on dialog state: state 0 validates the typed name and starts
				// ForumRegisterTask behind the loading view, state 1 shows a tip, state 2
				// re-prompts, and state 3 dismisses.
				mDialog.setOnConfirmClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mDialog.getState() == 0) {
							String userName = mDialog.getUserInput();
							if (userName == null || userName.length() == 0) {
								mDialog.showInputLayout("请输入用户名");
							} else {
								mDialog.showLoadingImageView();
								new ForumRegisterTask().execute();
							}
						} else if (mDialog.getState() == 1) {
							if (mContextReference.get() != null) {
								Commons.showTips(mContextReference.get(), "正在注册，请稍候");
							}
						} else if (mDialog.getState() == 2) {
							mDialog.showInputLayout("尚未注册，请注册您的用户名");
						} else if (mDialog.getState() == 3) {
							mDialog.dismiss();
						}
					}
				});
				mDialog.showInputLayout("尚未注册，请注册您的用户名");
				// If show() throws, the exception is printed and no listener callback happens
				// here.
				try {
					mDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if (mOnCheckListener != null) {
				mOnCheckListener.onCheckDone(false);
			}
		}

	};

	/**
	 * Code 201 means visitor and returns true. Code 200 stores the sid, auth code and ip and
	 * returns false, as do other codes, undecryptable replies and parse errors. A request that
	 * cannot be built, for example when forum_bintype is absent so equals throws, also returns
	 * false.
	 */
	public static boolean isVisitor(Context context) {
		
		String sid = AppDataHelper.getInstance(context).getString("sid", "");
		String ip = "";
		String authCode = "";
		String checkIfIsVisitorHost = AppDataHelper.getInstance(context).getString("forum_cookie_host", "");
		String host = AppDataHelper.getInstance(context).getString("forum_host", null);
		String binType = AppDataHelper.getInstance(context).getString("forum_bintype", null);
		JSONObject jsonObject;
		byte[] encryptedByteData;
		String encryptedData;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("account", AppDataHelper.getInstance(context).getString("account", ""));
			jsonObject.put("host", host);
			jsonObject.put("bintype", binType.equals("1"));
			// Encryption, Base64 and URL encoding are applied in this order so the ciphertext can
			// sit in the query string.
			encryptedByteData = RC4Utils.encryptData(jsonObject.toString().getBytes(), Commons.getRC4Key(context));
			
			String base64String = Base64Utils.encode(encryptedByteData);
			encryptedData = Commons.getURLCode(base64String, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		StringBuilder url = new StringBuilder();
		// The cookie host string is used as the prefix as stored, with &data= and &sid= appended.
		url.append(checkIfIsVisitorHost).append("&data=").append(encryptedData).append("&sid=").append(sid);
		String data = HttpHelper.doHttpGet(url.toString());

		encryptedByteData = Base64Utils.decode(data);
		byte[] decryptData = RC4Utils.decryptData(encryptedByteData, Commons.getRC4Key(context));
		if (decryptData != null) {
			try {
				String jsonString = new String(decryptData, "UTF-8");
				JSONObject resultJsonObject = new JSONObject(jsonString);
				int code = resultJsonObject.optInt("code");
				if (200 == code) {
					String cookieSid = resultJsonObject.optString("sid");
					authCode = resultJsonObject.optString("auth_code");
					ip = resultJsonObject.optString("ip");

					AppDataHelper.getInstance(context).putString("forum_cookie_auth_ip", cookieSid + ";" + authCode + ";" + ip);

					return false;
				} else if (201 == code) {
					// A visitor gets three empty fields, only the two separators.
					AppDataHelper.getInstance(context).putString("forum_cookie_auth_ip", ";;");

					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Builds the same payload as isVisitor with the username added and posts it to the register
	 * host. It returns the decrypted JSON text, or null when the request cannot be built or the
	 * reply fails to decrypt.
	 */
	public static String registerForum(Context context, String userName) {
		String sid = AppDataHelper.getInstance(context).getString("sid", "");
		String registerHost = AppDataHelper.getInstance(context).getString("forum_register_host", "");
		String host = AppDataHelper.getInstance(context).getString("forum_host", null);
		String binType = AppDataHelper.getInstance(context).getString("forum_bintype", null);
		JSONObject jsonObject;
		byte[] encryptedByteData;
		String encryptedData;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("account", AppDataHelper.getInstance(context).getString("account", ""));
			jsonObject.put("host", host);
			jsonObject.put("bintype", binType.equals("1"));
			jsonObject.put("username", userName);
			encryptedByteData = RC4Utils.encryptData(jsonObject.toString().getBytes(), Commons.getRC4Key(context));
			String base64String = Base64Utils.encode(encryptedByteData);
			encryptedData = Commons.getURLCode(base64String, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		StringBuilder url = new StringBuilder();
		url.append(registerHost).append("&data=").append(encryptedData).append("&sid=").append(sid);
		String data = HttpHelper.doHttpGet(url.toString());

		encryptedByteData = Base64Utils.decode(data);
		byte[] decryptData = RC4Utils.decryptData(encryptedByteData, Commons.getRC4Key(context));
		if (decryptData != null) {
			try {
				return new String(decryptData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Runs the registration for the dialog's current input; the outer mDialog is read because
	 * execute() gets no arguments.
	 */
	private class ForumRegisterTask extends AsyncTask<DialogForInput, Void, String> {

		/**
		 * Holds the submitted name for the success message.
		 */
		String mUserName;

		@Override
		protected String doInBackground(DialogForInput... dialog) {
			mUserName = mDialog.getUserInput();
			if (mContextReference.get() != null) {
				return registerForum(mContextReference.get(), mUserName);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				mDialog.showTips("注册失败，请重新注册 ");
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject resultJsonObject = new JSONObject(result);
					// Only checked for presence and type: a missing or non-boolean status throws
					// into the catch and shows the failure tip.
					resultJsonObject.getBoolean("status");
					int code = resultJsonObject.optInt("code");
					// Code 200 sets state 3, which later makes confirm dismiss the dialog and the
					// dismiss listener report a non-visitor; any other code shows the name-taken
					// tip and leaves the state unchanged here.
					if (200 == code) {
						mDialog.showTips("注册成功，欢迎你\"" + mUserName + "\"");
						mDialog.setState(3);
					} else {
						// 用户名已经存在
						mDialog.showTips("用户名已经存在，请重新输入 ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					mDialog.showTips("注册失败，请重新注册 ");
				}
			}
		}
	};

	/**
	 * onCheckFail fires only for a visitor whose context has gone; onCheckDone reports the final
	 * visitor status otherwise.
	 */
	public interface OnCheckListener {
		public void onCheckFail(String reason);

		public void onCheckDone(boolean isVisitor);
	}
}
