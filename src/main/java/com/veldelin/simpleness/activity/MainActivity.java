/*
 * onCreate adds all four tab fragments to one container in a single transaction, wires each tab
 * view to moveFragment by its child index, shows the first tab, and starts the update-check and
 * notification services. moveFragment then shows one fragment, hides the others and recolors every
 * tab label. Tab child i and fragments[i] must line up, so the tabs layout needs at least four
 * children, and moveFragment casts each of them to TextView.
 */
package com.veldelin.simpleness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldelin.simpleness.fragment.HomeFragment;
import com.veldelin.simpleness.fragment.SearchClassesFragment;
import com.veldelin.simpleness.service.NotificationService;
import com.veldelin.simpleness.service.UpdateService;

/** The bottom tabs: home, find classes, download, my courses. All four fragments stay added; a tab shows one. */
public class MainActivity extends BaseActivity {
	private Fragment[] fragments = { new HomeFragment(), new SearchClassesFragment(), new Fragment(), new Fragment() };
	private ViewGroup tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentView(R.layout.activity_main);
		tabs = (ViewGroup) findViewById(R.id.tabs);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// indexOfChild maps the clicked view to its tab position. For example, the third
				// child gives 2, so fragments[2] is shown.
				moveFragment(tabs.indexOfChild(v));
			}
		};
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			transaction.add(R.id.container, fragments[i]);
			tabs.getChildAt(i).setOnClickListener(listener);
		}
		transaction.commit();
		// This runs after the add transaction is committed, so the queued show/hide applies to
		// fragments that are already added. Each moveFragment call commits its own transaction.
		moveFragment(0);
		startService(new Intent(this, UpdateService.class).putExtra("serviceType", "check_update"));
		startService(new Intent(this, NotificationService.class));
	}

	public void moveFragment(int index) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			if (i == index) {
				transaction.show(fragments[i]);
			} else {
				transaction.hide(fragments[i]);
			}
			((TextView) tabs.getChildAt(i)).setTextColor(getResources().getColor(i == index ? R.color.theme_blue : R.color.font_other_color));
		}
		transaction.commit();
	}

	/**
	 * Looks dark_view up again on each call. The result is null if the current layout has no such
	 * view.
	 */
	public View getDarkView() {
		return findViewById(R.id.dark_view);
	}
}
