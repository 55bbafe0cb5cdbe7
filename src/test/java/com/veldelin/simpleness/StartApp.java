package com.veldelin.simpleness;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.veldelin.simpleness.activity.LoginActivity;
import com.veldelin.simpleness.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * The start: Robolectric is the device. Opens the launcher activity, writes target/screens/login.png and,
 * given -Dusername= and -Dpassword=, logs in and writes a PNG of each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Device.network(true);
		LoginActivity login = Device.launch().get();
		Device.screen(login, "login");
		String username = System.getProperty("username");
		if (username == null) {
			return;
		}
		Intent next = Device.login(login, username, System.getProperty("password", ""));
		if (next == null) {
			Device.screen(login, "login-failed");
			return;
		}
		final Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		final long shown = System.currentTimeMillis();
		Device.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View home = screen.findViewById(R.id.root_layout);
				return home != null ? ((ViewGroup) home).getChildCount() > 0 : System.currentTimeMillis() > shown + 3000;
			}
		});
		Device.screen(screen, next.getComponent().getShortClassName().replace(".", ""));
	}
}
