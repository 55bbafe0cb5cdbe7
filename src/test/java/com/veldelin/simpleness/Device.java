/*
 * Helpers that every test class uses. The static block starts NetSchoolServer once, when Device is
 * first loaded, so any call into Device has the server up. network decides what
 * UIUtils.isNetworkAvailable sees, and waitUntil lets background work and main-looper callbacks
 * meet. launch and login drive the launcher screen, and screen saves pictures of a window.
 */
package com.veldelin.simpleness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.veldelin.simpleness.activity.LoginActivity;
import com.veldelin.simpleness.activity.R;
import com.veldelin.simpleness.app.AppContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the server stand-in, the device's network, waiting, typing and screenshots. */
public final class Device {
	static {
		stubs.NetSchoolServer.start();
	}

	public static AppContext app() {
		return (AppContext) RuntimeEnvironment.getApplication();
	}

	public static void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the detailed state and the connected flag follow the argument, so
		// getActiveNetworkInfo is never null here and isConnected alone carries the answer.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** Runs the main looper until the condition holds; background threads go on meanwhile. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs the callbacks that background threads posted to the main thread,
			// so the condition sees their result; a condition that already holds returns after one
			// idle.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// The limit is 20 s of wall time, polling every 20 ms.
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	public static ActivityController<LoginActivity> launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// setup takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(LoginActivity.class, intent).setup();
	}

	/** Types name and password into the login form, taps login and returns the screen it opens (null after a toast). */
	public static Intent login(final Activity login, String username, String password) throws Exception {
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A toast left over from an earlier step also ends this wait, so callers reset
				// ShadowToast first where that matters.
				return login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null
						|| ShadowToast.getLatestToast() != null;
			}
		});
		// Null when the attempt only produced a toast.
		return shadowOf(login).getNextStartedActivity();
	}

	/** Writes a PNG of the activity's window to target/screens/NAME.png. */
	public static void screen(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		// The decor view must already be laid out; with zero width or height, createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file.getAbsolutePath());
	}
}
