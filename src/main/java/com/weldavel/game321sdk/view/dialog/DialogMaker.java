/*
 * Keeps one shared ProgressDialog in a static field across calls. showProgressDialog reuses it for
 * the same activity or dismisses and replaces it when the activity differs, reapplies text,
 * spinner style and cancel settings, and shows it unless the activity is finishing;
 * dismissProgressDialog closes it.
 */
package com.weldavel.game321sdk.view.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * 生成dialog的统一控制类
 */
public class DialogMaker {

	private static ProgressDialog progressDialog;


	/**
	 * 显示进度条, 不可取消，点击带外返回也不取消
	 */
	public static ProgressDialog showProgressDialog(Activity context) {
		return showProgressDialog(context, null, "", false, null);
	}

	public static ProgressDialog showProgressDialog(Activity activity, String title, String msg, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		// A null activity returns null and leaves the shared dialog untouched.
		if (activity == null) return null;
		if (msg == null) {
			msg = "";
		}

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
		} else {
			if (progressDialog.getContext() != activity) {
				// 如果已有的对话框不是同一个context, 自动关掉已有的, 重建一个
				dismissProgressDialog();
				progressDialog = new ProgressDialog(activity);
			}
		}
		// Empty title or message leaves earlier text in place on a reused dialog.
		if(!TextUtils.isEmpty(title)) {
			progressDialog.setTitle(title);
		}
		if(!TextUtils.isEmpty(msg)) {
			progressDialog.setMessage(msg);
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(cancelable);
		progressDialog.setOnCancelListener(cancelListener);
		if (activity instanceof Activity && !activity.isFinishing()) {
			progressDialog.show();
		}

		return progressDialog;
	}



	/**
	 * 去掉进度条对话框
	 */
	public static void dismissProgressDialog() {
		if (progressDialog == null) return;
		if (progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Throwable ignored) {

			}
			// Cleared only when it was showing, so a created but unshown dialog stays cached for
			// reuse.
			progressDialog = null;
		}
	}
}
