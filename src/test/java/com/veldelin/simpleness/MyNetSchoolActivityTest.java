package com.veldelin.simpleness;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldelin.simpleness.activity.MainActivity;
import com.veldelin.simpleness.activity.MyNetSchoolActivity;
import com.veldelin.simpleness.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyNetSchoolActivityTest {
	@Before
	public void online() {
		Device.network(true);
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	/** The screen the login opened, once its school list has come. */
	static Activity open(Intent i) throws Exception {
		Activity a = Robolectric.buildActivity(MyNetSchoolActivity.class, i).setup().get();
		Device.waitUntil(() -> list(a).getAdapter() != null);
		return a;
	}

	@Test
	public void listsTheSchoolsAndATapMakesOneCurrent() throws Exception {
		Intent i = Device.login(Device.launch().get(), "student3", "pass3333");
		Activity a = open(i);
		ListAdapter l = list(a).getAdapter();
		assertEquals(3, l.getCount());
		assertEquals("启明网校 博学网校 立行网校", l.getItem(0) + " " + l.getItem(1) + " " + l.getItem(2));
		list(a).performItemClick(null, 1, 1);
		assertEquals("2,1003,博学网校,http://www.netschool.example/img/2.jpg,",
				LoginActivityTest.sp("netschoolId", "accountid", "companyName", "logoUrl"));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		a = open(i.putExtra("fromHome", true));
		list(a).performItemClick(null, 2, 2);
		assertEquals("3,立行网校,", LoginActivityTest.sp("netschoolId", "companyName"));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void noSchoolShowsTheNoneLine() throws Exception {
		Activity a = open(Device.login(Device.launch().get(), "student0", "pass0000"));
		assertEquals(0, list(a).getAdapter().getCount());
		TextView none = (TextView) a.findViewById(R.id.empty);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals("您还没有加入任何网校", none.getText().toString());
	}
}
