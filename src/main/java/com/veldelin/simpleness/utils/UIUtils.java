/*
 * Small helpers for network state, the soft keyboard, MD5 hex digests and process lookup; the
 * network check goes through the application singleton rather than a passed context.
 */
package com.veldelin.simpleness.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.veldelin.simpleness.app.AppContext;

import java.security.MessageDigest;
import java.util.List;

public class UIUtils {
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when there is no active network at all, as well as when one exists but is not
		// connected.
		return info != null && info.isConnected();
	}

	public static void hideSoftInput(Context context, View view) {
		InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static String get32MD5(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"))) {
				// Masking with 0xff turns a negative byte into 0..255, so -1 prints as ff; two
				// lowercase digits per byte give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure gives an empty string, never null.
			return "";
		}
	}

	public static boolean isProessRunning(Context context, String processName) {
		List<RunningAppProcessInfo> list = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		if (list != null) {
			for (RunningAppProcessInfo info : list) {
				if (processName.equals(info.processName)) {
					return true;
				}
			}
		}
		return false;
	}
}
