/*
 * Shows a Toast at once with the given text and duration; duration takes Toast's LENGTH_SHORT or
 * LENGTH_LONG.
 */
package com.veldelin.simpleness.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	public static void makeText(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void makeTip(Context context, String text, int duration, boolean flag) {
		Toast.makeText(context, text, duration).show();
	}
}
