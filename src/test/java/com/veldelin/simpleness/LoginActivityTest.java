/*
 * Tests the launcher's LoginActivity against NetSchoolServer. It covers the form checks, where a
 * login leads, what the login stores in the config preferences and which services it starts, the
 * failure toasts, and auto login from stored credentials. student1 goes straight home, student3
 * goes to the school picker, and student0 is flagged NOT_NET_SCHOOL.
 */
package com.veldelin.simpleness;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.veldelin.simpleness.activity.LoginActivity;
import com.veldelin.simpleness.activity.MainActivity;
import com.veldelin.simpleness.activity.MyNetSchoolActivity;
import com.veldelin.simpleness.activity.R;
import com.veldelin.simpleness.utils.DialogUtils;
import com.veldelin.simpleness.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Before
	public void online() {
		Device.network(true);
	}

	@Test
	public void launcherShowsTheFormAndRefusesAnEmptyName() throws Exception {
		LoginActivity login = Device.launch().get();
		assertEquals("登录", ((TextView) login.findViewById(R.id.txt_title)).getText().toString());
		assertNotNull(login.findViewById(R.id.username));
		assertNotNull(login.findViewById(R.id.password));
		assertEquals("登录", ((TextView) login.findViewById(R.id.btn_login)).getText().toString());
		for (int id : new int[] { R.id.username, R.id.password }) { // typed spaces are dropped
			((TextView) login.findViewById(id)).setText(" stu dent1 ");
			assertEquals("student1", ((TextView) login.findViewById(id)).getText().toString());
		}
		// An empty name only toasts, so login returns null.
		assertNull(Device.login(login, "", "secret"));
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
	}

	/** The stored values of the keys, each followed by a comma. */
	static String sp(String... keys) {
		String s = "";
		for (String k : keys) {
			// A missing key adds just the comma: with username student1 and no password,
			// sp("username", "password") gives "student1,,".
			s += SpUtils.getInstance(Device.app()).get(k, "") + ",";
		}
		return s;
	}

	/** Waits for the screen the activity opens (null after a toast). */
	static Intent next(Activity a) throws Exception {
		// Either a started screen or any toast ends the wait, and a toast left from before also
		// counts.
		Device.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void oneSchoolIsStoredAndOpensHome() throws Exception {
		Intent home = Device.login(Device.launch().get(), "student1", "pass1111");
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The password is saved in its stored form, not as typed, alongside the school's id, name
		// and logo URL and the account id.
		assertEquals("student1,f13910c307cd42fcecb19b99be41ee92,1,1001,启明网校,http://www.netschool.example/img/1.jpg,",
				sp("username", "password", "netschoolId", "accountid", "companyName", "logoUrl"));
		String services = "";
		for (Intent i; (i = shadowOf(Device.app()).getNextStartedService()) != null;) {
			services += i.getComponent().getClassName().replaceAll(".*\\.", "") + " ";
		}
		// The order of these names is the order in which the login started the services.
		assertEquals("CheckOnlineService DownloadService DownloadIcoService ", services);
		assertTrue(DialogUtils.isDissMissLoading());
	}

	@Test
	public void severalNoneOrTheStoredSchoolRouteTheLogin() throws Exception {
		Intent i = Device.login(Device.launch().get(), "student3", "pass3333");
		assertEquals(MyNetSchoolActivity.class.getName(), i.getComponent().getClassName());
		// student3 reaches the school picker without the flag that student0 gets below.
		assertFalse(i.getBooleanExtra("NOT_NET_SCHOOL", false));
		SpUtils sp = SpUtils.getInstance(Device.app());
		// Clearing the stored password keeps the next launch on the form instead of logging in
		// automatically.
		sp.put("password", "");
		assertTrue(Device.login(Device.launch().get(), "student0", "pass0000").getBooleanExtra("NOT_NET_SCHOOL", false));
		sp.put("password", "");
		// With school 3 already stored, student3 goes straight home, and the stored company name
		// ends up empty.
		sp.put("netschoolId", "3");
		i = Device.login(Device.launch().get(), "student3", "pass3333");
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("3,,", sp("netschoolId", "companyName"));
	}

	private void fails(LoginActivity a, String user, String password, String toast) throws Exception {
		// Reset first, so that an old toast neither ends the login wait nor passes the text check.
		ShadowToast.reset();
		assertNull(Device.login(a, user, password));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(DialogUtils.isDissMissLoading());
	}

	@Test
	public void badLoginsToastAndStayOnTheForm() throws Exception {
		LoginActivity a = Device.launch().get();
		fails(a, "student1", "", "密码不能为空");
		fails(a, "student1", "pass", "密码错误");
		fails(a, "locked1", "pass9999", "该账号已被网校停用\n请联系网校管理员");
		// A disabled account also shows a second, shorter toast besides the main message.
		assertTrue(ShadowToast.showedToast("账号已停用"));
		// With the server stopped, the same valid login yields the connection error toast; finally
		// restarts the server so later tests still reach it.
		stubs.NetSchoolServer.stop();
		try {
			fails(a, "student1", "pass1111", "网络连接异常");
		} finally {
			stubs.NetSchoolServer.start();
		}
		Device.network(false);
		fails(a, "student1", "pass1111", "请检查网络");
		// No failed attempt stored a password.
		assertEquals(",", sp("password"));
	}

	@Test
	public void autoLoginShowsTheSplashThenHomeOrTheFilledForm() throws Exception {
		SpUtils sp = SpUtils.getInstance(Device.app());
		sp.put("username", "student1");
		sp.put("password", "f13910c307cd42fcecb19b99be41ee92");
		LoginActivity a = Device.launch().get();
		// Stored credentials make the launch show the splash view and log in without any typing.
		assertNotNull(a.findViewById(R.id.splash_bg));
		assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
		// A wrong stored password leaves the user on a form already holding the username.
		sp.put("password", "0");
		a = Device.launch().get();
		assertNull(next(a));
		assertEquals("student1", ((TextView) a.findViewById(R.id.username)).getText().toString());
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
	}
}
