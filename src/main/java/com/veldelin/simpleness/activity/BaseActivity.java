/*
 * Common base for the app's activities; setBaseContentView just calls setContentView with the
 * layout id.
 */
package com.veldelin.simpleness.activity;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

	protected void setBaseContentView(int layoutResID) {
		setContentView(layoutResID);
	}
}
