/*
 * Loads the user's school list on a pool thread, then shows the company names on the main thread
 * through mHandler. Tapping a row saves that school's id, name and logo, plus the account id, to
 * SpUtils. It then returns RESULT_OK when started with fromHome, or otherwise opens MainActivity,
 * and finishes in both cases. The background task sets schools before it posts the message, so
 * handleMessage and the click listener read the list it set.
 */
package com.veldelin.simpleness.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veldelin.simpleness.app.AppContext;
import com.veldelin.simpleness.entity.MyNetSchoolInfo;
import com.veldelin.simpleness.http.HttpHelper;
import com.veldelin.simpleness.http.JsonParse;
import com.veldelin.simpleness.http.UrlHelper;
import com.veldelin.simpleness.utils.SpUtils;
import com.veldelin.simpleness.utils.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The user's schools; a tap makes one the current school. */
public class MyNetSchoolActivity extends BaseActivity {
	private AppContext appContext;
	private ListView listView;
	private List<MyNetSchoolInfo> schools;

	/**
	 * This handler is created during construction on the main thread, so its messages run there.
	 * Any message rebuilds the adapter from schools.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			List<String> names = new ArrayList<String>();
			for (MyNetSchoolInfo info : schools) {
				names.add(info.getCompanyName());
			}
			// The empty view is attached only once loading has finished. A failed or empty
			// response then shows it instead of a blank list.
			listView.setEmptyView(findViewById(R.id.empty));
			listView.setAdapter(new ArrayAdapter<String>(MyNetSchoolActivity.this, R.layout.item_text, names));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentView(R.layout.activity_my_net_school);
		appContext = (AppContext) getApplication();
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes schools directly because the adapter's names are built in the
				// same order.
				MyNetSchoolInfo info = schools.get(position);
				SpUtils.getInstance(MyNetSchoolActivity.this).put("netschoolId", String.valueOf(info.getId()));
				// Requires appContext.userInfo to be set, i.e. a logged-in user.
				SpUtils.getInstance(MyNetSchoolActivity.this).put("accountid", String.valueOf(appContext.userInfo.accountid));
				SpUtils.getInstance(MyNetSchoolActivity.this).put("companyName", info.getCompanyName());
				SpUtils.getInstance(MyNetSchoolActivity.this).put("logoUrl", info.getLogoUrl());
				// A fromHome caller gets RESULT_OK back; any other caller leads to a fresh
				// MainActivity.
				if (getIntent().getBooleanExtra("fromHome", false)) {
					setResult(RESULT_OK);
				} else {
					startActivity(new Intent(MyNetSchoolActivity.this, MainActivity.class));
				}
				finish();
			}
		});
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				// This also reads appContext.userInfo, so the user must be logged in before this
				// screen opens.
				params.put("username", appContext.userInfo.username);
				params.put("isFromNetSchool", "true");
				// Runs off the main thread because doCookiePost blocks on the network. A null
				// response is parsed into an empty list, not null.
				schools = JsonParse.getNetSchoolList(HttpHelper.doCookiePost(MyNetSchoolActivity.this, UrlHelper.netSchoolListUrl, params));
				// Posted only after schools is assigned, so handleMessage never sees the field
				// unset.
				mHandler.sendEmptyMessage(0);
			}
		});
	}
}
