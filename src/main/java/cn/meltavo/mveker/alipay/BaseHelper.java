/*
 * Static helpers for the payment flow: debug logging, an alert with only an OK button, and a
 * progress dialog that is already showing.
 */
package cn.meltavo.mveker.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import cn.meltavo.mveker.R;

/**
 * 支付流程用到的提示框、进度框与日志。
 */
public class BaseHelper {

	public static void log(String tag, String info) {
		Log.d(tag, info);
	}

	/**
	 * 显示只有“确定”按钮的提示框
	 */
	public static void showDialog(Activity context, String strTitle, String strText, int icon) {
		AlertDialog.Builder tDialog = new AlertDialog.Builder(context);
		tDialog.setIcon(icon);
		tDialog.setTitle(strTitle);
		tDialog.setMessage(strText);
		// The OK button has no listener, so it only dismisses the dialog.
		tDialog.setPositiveButton(R.string.Ensure, null);
		tDialog.show();
	}

	public static ProgressDialog showProgress(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		// The dialog is shown before it is returned; the caller keeps it so it can dismiss it
		// later.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
}
