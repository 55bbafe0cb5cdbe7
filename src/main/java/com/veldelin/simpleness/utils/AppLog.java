/*
 * Passes debug and info messages straight through to android.util.Log.
 */
package com.veldelin.simpleness.utils;

import android.util.Log;

public class AppLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
