/*
 * Reads and writes strings in the private config preferences file; each getInstance call builds a
 * fresh wrapper, but all of them share that file's data, and put commits synchronously.
 */
package com.veldelin.simpleness.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
	private SharedPreferences sp;

	private SpUtils(Context context) {
		sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public static SpUtils getInstance(Context context) {
		return new SpUtils(context);
	}

	public String get(String key, String def) {
		return sp.getString(key, def);
	}

	public void put(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}
