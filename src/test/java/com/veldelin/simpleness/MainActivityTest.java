/*
 * Drives MainActivity as the login opens it. Each test logs in through the launcher, builds the
 * started MainActivity and reaches its tab fragments through the private fragments array. Views
 * are looked up inside a tab's fragment, and tab() reports which fragment is visible. next() takes
 * the most recently started screen and checks its extras, so several queued screens are read
 * newest first. Device.network switches the network between steps to reach the offline branches.
 */
package com.veldelin.simpleness;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldelin.simpleness.activity.*;
import com.veldelin.simpleness.utils.DialogUtils;
import com.veldelin.simpleness.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity as the login opens it, its home tab (HomeFragment) and find-classes tab (SearchClassesFragment). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	/**
	 * Filled by build from MainActivity's private fragments field; the tests use index 0 as home
	 * and 1 as find classes.
	 */
	private Fragment[] f;

	/** Stores school 1 with a stale name, logs in through the launcher and builds the MainActivity it starts. */
	private void open(String user, String password, boolean net) throws Exception {
		Device.network(true);
		// A stale company name lets tests tell whether home replaced it with the server's name.
		SpUtils.getInstance(Device.app()).put("netschoolId", "1");
		SpUtils.getInstance(Device.app()).put("companyName", "旧名");
		Intent next = Device.login(Device.launch().get(), user, password);
		// The network is set only after login, so the login always succeeds and only MainActivity
		// sees the chosen state.
		Device.network(net);
		build(next);
		if (net) {
			// Loaded means that home has modules and shows the server's school name, and that the
			// find-classes category grid has an adapter.
			Device.waitUntil(() -> root().getChildCount() > 0 && "启明网校".equals(title())
					&& grid(1, R.id.gridView_course_category).getAdapter() != null);
		}
	}

	private void build(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
		f = ReflectionHelpers.getField(main, "fragments");
	}

	private View v(int tab, int id) {
		// Needs the fragment's view to exist; otherwise getView returns null and this throws.
		return f[tab].getView().findViewById(id);
	}

	private AdapterView<?> grid(int tab, int id) {
		return (AdapterView<?>) v(tab, id);
	}

	private ViewGroup root() {
		return (ViewGroup) v(0, R.id.root_layout);
	}

	private String title() {
		return ((TextView) v(0, R.id.home_title)).getText().toString();
	}

	private void tap(int tab, int id, int position) {
		// No item view is passed, so this only reaches the grid's item click listener with the
		// position.
		grid(tab, id).performItemClick(null, position, 0);
	}

	private void click(int tab, int id) {
		v(tab, id).performClick();
	}

	/** The next screen started: its class and the extras given as key, value pairs. */
	private Intent next(Class<?> screen, Object... extras) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		for (int i = 0; i < extras.length; i += 2) {
			// For example, next(X, "flag", 16, "categoryId", "21") checks two extras, and a
			// missing key fails the comparison as null.
			assertEquals(extras[i + 1], intent.getExtras().get((String) extras[i]));
		}
		return intent;
	}

	private int tab() {
		// Idling applies pending fragment transactions before the hidden flags are read.
		shadowOf(main.getMainLooper()).idle();
		int shown = -1;
		for (int i = 0; i < f.length; i++) {
			// The last fragment that is not hidden wins; the result is -1 if all are hidden.
			shown = f[i].isHidden() ? shown : i;
		}
		return shown;
	}

	private void clickBanner(int page) {
		// instantiateItem returns the page view for that index, which is clicked directly without
		// scrolling the pager.
		ViewPager pager = (ViewPager) v(0, R.id.vp_news);
		((View) pager.getAdapter().instantiateItem(pager, page)).performClick();
	}

	@Test
	public void homeShowsTheSchoolsModulesUnderItsCurrentName() throws Exception {
		open("student1", "pass1111", true);
		assertEquals(0, tab());
		// School 1 shows eight home modules and three banner dots; for student1 the school switch
		// control stays invisible.
		assertEquals(8, root().getChildCount());
		assertEquals(3, ((ViewGroup) v(0, R.id.ll_point_group)).getChildCount());
		assertEquals(View.VISIBLE, v(0, R.id.view_red_point).getVisibility());
		assertEquals(View.INVISIBLE, v(0, R.id.change_org).getVisibility());
	}

	@Test
	public void withoutNetworkOrLoginNothingIsLoaded() throws Exception {
		open("student1", "pass1111", false);
		assertEquals(main.getString(R.string.no_net), ShadowToast.getTextOfLatestToast());
		assertTrue(DialogUtils.isDissMissLoading());
		// Offline, home keeps the stale stored name and loads no modules, and find classes hides
		// both sections.
		assertEquals("旧名", title());
		assertEquals(0, root().getChildCount());
		assertEquals(View.GONE, v(1, R.id.layout_class).getVisibility());
		assertEquals(View.GONE, v(1, R.id.layout_guess).getVisibility());

		Device.network(true);
		Device.app().userInfo = null;
		build(null);
		assertTrue(DialogUtils.isDissMissLoading());
		// Logged out, no loading dialog stays up and the title is empty.
		assertEquals("", title());
	}

	@Test
	public void pullToRefreshReloadsAndStopsTheSpinner() throws Exception {
		open("student1", "pass1111", true);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) v(0, R.id.swipeRefreshLayout);
		SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(f[0], "mOnRefresh");
		// Emptied first, so the eight modules can only come from the refresh.
		root().removeAllViews();
		swipe.setRefreshing(true);
		refresh.onRefresh();
		Device.waitUntil(() -> !swipe.isRefreshing());
		assertEquals(8, root().getChildCount());

		Device.network(false);
		swipe.setRefreshing(true);
		refresh.onRefresh();
		// Offline, the spinner stops at once, before any wait, with a network toast.
		assertFalse(swipe.isRefreshing());
		assertEquals(main.getString(R.string.network_not_connected), ShadowToast.getTextOfLatestToast());

		Device.network(true);
		SpUtils.getInstance(Device.app()).put("netschoolId", "9"); // no such school: no home page
		swipe.setRefreshing(true);
		refresh.onRefresh();
		Device.waitUntil(() -> !swipe.isRefreshing());
		assertEquals(0, root().getChildCount());
		Device.app().userInfo = null;
		swipe.setRefreshing(true);
		refresh.onRefresh();
		// Logged out, refresh also stops the spinner at once.
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void leavingHomeStopsTheBannerAndALateAnswerStillLoads() throws Exception {
		open("student1", "pass1111", true);
		ViewPager pager = (ViewPager) v(0, R.id.vp_news);
		controller.destroy();
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Four seconds after destroy the banner has not advanced, so its auto-scroll stopped with
		// the activity.
		assertEquals(0, pager.getCurrentItem());

		List<Runnable> requests = new ArrayList<>();
		// AsyncTask work is collected instead of run, so the activity can be destroyed before any
		// answer arrives.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		build(null);
		ViewGroup root = root();
		controller.destroy();
		for (Runnable request : requests) {
			request.run();
		}
		shadowOf(main.getMainLooper()).idle();
		// The root captured before destroy still receives all eight modules from the late answers.
		assertEquals(8, root.getChildCount());
	}

	@Test
	public void bannerAndCustomEntriesFollowTheLinkRules() throws Exception {
		open("student1", "pass1111", true);
		for (int i = 2; i >= 0; i--) { // screens are taken last first
			clickBanner(i);
		}
		// Banner 0 opens the browser with an image URL, banner 1 a course detail and banner 2 the
		// news list.
		next(BrowerActivity.class, "URL", "http://www.netschool.example/img/b.jpg");
		next(CourseDetailActivity_New.class, "course_id", "101");
		next(NewsInfoListActivity.class);
		for (int i = 3; i >= 0; i--) {
			tap(0, R.id.gridView_free_define, i);
		}
		// Read in order, the four custom entries open search with flag 16, search with flag 18, a
		// news detail and the browser.
		next(SearchResultActivity.class, "flag", 16, "categoryId", "21");
		next(SearchResultActivity.class, "flag", 18, "categoryId", "31");
		next(NewsInfoListDetailActivity.class, "postId", "8");
		next(BrowerActivity.class, "URL", "http://www.netschool.example/");
	}

	@Test
	public void gridsTitlesAndQuickEntriesOpenTheirScreens() throws Exception {
		open("student1", "pass1111", true);
		// Each tap is read at once, so only one screen is queued at a time.
		tap(0, R.id.gridView_course_category, 1);
		next(SearchResultActivity.class, "flag", 11, "categoryId", "22");
		tap(0, R.id.gridView_hot, 0);
		next(CourseDetailActivity_New.class, "course_id", "103");
		tap(0, R.id.gridView_guess, 1);
		next(CourseDetailActivity_New.class, "course_id", "102");
		tap(0, R.id.gridView_recommend, 0);
		next(CourseDetailActivity_New.class, "course_id", "301");
		tap(0, R.id.home_news, 0);
		next(NewsInfoListDetailActivity.class, "postId", "7");
		int[] titles = { R.id.title_recommand, R.id.title_hot, R.id.recommend_class };
		int[] flags = { 12, 13, 15 };
		for (int i = 0; i < 3; i++) {
			// The recommended, hot and recommended-class titles open search with flags 12, 13 and
			// 15.
			click(0, titles[i]);
			next(SearchResultActivity.class, "flag", flags[i]);
		}
		click(0, R.id.more_news_infor);
		next(NewsInfoListActivity.class, "showName", "资讯公告");
		click(0, R.id.saoyisao);
		next(CaptureActivity.class);
		click(0, R.id.history);
		next(StudyRecordActivity.class);
		click(0, R.id.mycourse);
		// The quick entries for my courses, downloads and more courses switch tabs in place
		// instead of opening screens.
		assertEquals(3, tab());
		click(0, R.id.download);
		assertEquals(2, tab());
		click(0, R.id.more_course);
		assertEquals(1, tab());
		List<Intent> sent = shadowOf(Device.app()).getBroadcastIntents();
		// Going to find classes also sends the move broadcast last.
		assertEquals("com.veldelin.netSchool.move", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void switchingSchoolReloadsHomeAndFindClasses() throws Exception {
		open("student3", "pass3333", true);
		// Unlike student1, student3 sees the school switch control.
		assertEquals(View.VISIBLE, v(0, R.id.change_org).getVisibility());
		click(0, R.id.change_org);
		Intent pick = next(MyNetSchoolActivity.class, "fromHome", true);
		MyNetSchoolActivity schools = Robolectric.buildActivity(MyNetSchoolActivity.class, pick).setup().get();
		AdapterView<?> list = (AdapterView<?>) schools.findViewById(R.id.list);
		Device.waitUntil(() -> list.getAdapter() != null);
		// Picking the third school finishes the picker with a result code, which is then handed
		// back to MainActivity.
		list.performItemClick(null, 2, 0);
		assertTrue(schools.isFinishing());
		shadowOf(main).receiveResult(pick, shadowOf(schools).getResultCode(), null);
		// School 3 loads three modules and three categories.
		Device.waitUntil(() -> root().getChildCount() == 3 && grid(1, R.id.gridView_course_category).getAdapter().getCount() == 3);
		assertEquals("立行网校", title());
		// school 3: its guess list is empty, its first banner an http link without a URL
		assertEquals(View.GONE, v(1, R.id.layout_guess).getVisibility());
		assertEquals(View.GONE, v(1, R.id.expand).getVisibility());
		clickBanner(0);
		// Clicking it starts no screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void findClassesShowsSixCategoriesUntilExpandedAndOpensThem() throws Exception {
		open("student1", "pass1111", true);
		((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(1).performClick();
		// The click on the second child of the tabs bar has switched to tab 1.
		assertEquals(1, tab());
		AdapterView<?> categories = grid(1, R.id.gridView_course_category);
		ImageView expand = (ImageView) v(1, R.id.expand);
		// Collapsed, the grid shows six of the eight categories, and each click on expand toggles
		// the count.
		assertEquals(6, categories.getAdapter().getCount());
		expand.performClick();
		assertEquals(8, categories.getAdapter().getCount());
		// After expanding the icon is expand_list_expand_down, and after collapsing it is packup.
		assertEquals(R.drawable.expand_list_expand_down, shadowOf(expand.getDrawable()).getCreatedFromResId());
		expand.performClick();
		assertEquals(6, categories.getAdapter().getCount());
		assertEquals(R.drawable.packup, shadowOf(expand.getDrawable()).getCreatedFromResId());
		// The fifth category opens search with flag 17 and category 25.
		tap(1, R.id.gridView_course_category, 4);
		next(SearchResultActivity.class, "flag", 17, "categoryId", "25");
		// School 1 has guesses, so this section stays visible, unlike for school 3.
		assertEquals(View.VISIBLE, v(1, R.id.layout_guess).getVisibility());
		tap(1, R.id.gridView_guess, 3);
		next(CourseDetailActivity_New.class, "course_id", "104");
	}
}
