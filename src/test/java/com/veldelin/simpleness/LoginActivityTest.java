package com.veldelin.simpleness;

import android.widget.TextView;

import com.veldelin.simpleness.activity.LoginActivity;
import com.veldelin.simpleness.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
		assertNull(Device.login(login, "", "secret"));
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
	}
}
