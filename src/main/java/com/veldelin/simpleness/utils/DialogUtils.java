/*
 * Builds a confirm dialog from the dialog_utils layout with a message, an OK view and a cancel
 * view, and also keeps one shared static progress dialog. The instance setters and listeners only
 * change those three views, so callers set text and handlers before show. loading always dismisses
 * the previous progress dialog first, so at most one is tracked. dismissLoading clears the
 * reference, after which isDissMissLoading reports true.
 */
package com.veldelin.simpleness.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.veldelin.simpleness.activity.R;

public class DialogUtils extends Dialog {
	private static Dialog loadingDialog;
	private TextView dialog_text, dialog_ok, dialog_cancel;

	public DialogUtils(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_utils);
		dialog_text = (TextView) findViewById(R.id.dialog_text);
		dialog_ok = (TextView) findViewById(R.id.dialog_ok);
		dialog_cancel = (TextView) findViewById(R.id.dialog_cancel);
	}

	public void setDialog_text(String text) {
		dialog_text.setText(text);
	}

	public void setDialog_ok(String text) {
		dialog_ok.setText(text);
	}

	public void setDialog_cancel(String text) {
		dialog_cancel.setText(text);
	}

	public void hideCancel() {
		dialog_cancel.setVisibility(View.GONE);
	}

	public TextView getDialog_ok() {
		return dialog_ok;
	}

	public void setOnOkListener(View.OnClickListener listener) {
		dialog_ok.setOnClickListener(listener);
	}

	public void setOnCancelListener(View.OnClickListener listener) {
		dialog_cancel.setOnClickListener(listener);
	}

	public static void loading(Context context, String msg) {
		dismissLoading();
		loadingDialog = ProgressDialog.show(context, null, msg);
	}

	public static void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Also true when the dialog was closed by other means and is no longer showing.
	 */
	public static boolean isDissMissLoading() {
		return loadingDialog == null || !loadingDialog.isShowing();
	}
}
