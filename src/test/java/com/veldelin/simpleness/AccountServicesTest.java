/*
 * Robolectric tests for two services that the login starts. The first is the online check, which
 * sends the user back to the login screen once the account logs in elsewhere. The second is the
 * splash image download. Each test logs in student1 through the launcher first and then builds the
 * service by hand, since Robolectric only records the start request.
 */
package com.veldelin.simpleness;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldelin.simpleness.activity.LoginActivity;
import com.veldelin.simpleness.activity.R;
import com.veldelin.simpleness.http.UrlHelper;
import com.veldelin.simpleness.service.CheckOnlineService;
import com.veldelin.simpleness.service.DownloadIcoService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {
	@Before
	public void online() {
		Device.network(true);
	}

	@Test
	public void aNewerLoginElsewhereSendsBackToLogin() throws Exception {
		Device.login(Device.launch().get(), "student1", "pass1111");
		// The first service the login started; LoginActivityTest shows that CheckOnlineService
		// comes first in that order.
		Intent check = shadowOf(Device.app()).getNextStartedService();
		Robolectric.buildService(CheckOnlineService.class, check).create().startCommand(0, 1);
		long t = System.currentTimeMillis();
		// About 1.5 s with the main looper running; no screen may open while this device holds the
		// only login.
		Device.waitUntil(() -> System.currentTimeMillis() > t + 1500);
		assertNull(shadowOf(Device.app()).peekNextStartedActivity());
		HttpURLConnection c = (HttpURLConnection) new URL(UrlHelper.loginUrl).openConnection();
		c.setDoOutput(true);
		// A second login for the same account is sent straight to the server, with the password in
		// the form the app stores after logging in with pass1111.
		c.getOutputStream().write("username=student1&password=f13910c307cd42fcecb19b99be41ee92".getBytes());
		assertEquals(200, c.getResponseCode());
		Device.waitUntil(() -> shadowOf(Device.app()).peekNextStartedActivity() != null);
		Intent out = shadowOf(Device.app()).getNextStartedActivity();
		assertTrue(out.getBooleanExtra("isOut", false));
		// The username is kept while the stored password is cleared.
		assertEquals("student1,,", LoginActivityTest.sp("username", "password"));
		Robolectric.buildActivity(LoginActivity.class, out).setup();
		assertEquals("您的账号已在其他设备登录，请重新登录!",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theSchoolImageIsDownloadedAndShownOnTheSplash() throws Exception {
		Device.login(Device.launch().get(), "student1", "pass1111");
		Robolectric.buildService(DownloadIcoService.class, new Intent(Device.app(), DownloadIcoService.class)).create()
				.startCommand(0, 1);
		SharedPreferences ids = Device.app().getSharedPreferences("netschoolIds", 0);
		// The flag is written only after the file is complete, so it is the signal to compare
		// bytes.
		Device.waitUntil(() -> ids.getBoolean("netschoolId_1", false));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/img/1.jpg")),
				Files.readAllBytes(Paths.get(DownloadIcoService.splashScreenImagePath, "1.jpg")));
		LoginActivity a = Device.launch().get();
		// A fresh launch finds the downloaded file and puts it on the splash view; next then waits
		// for the auto login to move on.
		assertNotNull(((ImageView) a.findViewById(R.id.splash_bg)).getDrawable());
		LoginActivityTest.next(a);
	}
}
