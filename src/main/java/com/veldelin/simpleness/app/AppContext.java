/*
 * Application subclass that holds app-wide state: the logged-in user, a static instance set in
 * onCreate, and two status fields. onCreate sets up the image loader with its defaults and
 * registers a receiver that writes download progress broadcasts through DownloadDao. isLogin
 * treats a non-null userInfo as logged in, and judgeDownloadService starts DownloadService only
 * when the user is logged in and the network is available.
 */
package com.veldelin.simpleness.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.veldelin.simpleness.download.DownloadDao;
import com.veldelin.simpleness.entity.MyNetSchoolInfo;
import com.veldelin.simpleness.entity.UserInfo;
import com.veldelin.simpleness.service.DownloadService;
import com.veldelin.simpleness.utils.SpUtils;
import com.veldelin.simpleness.utils.UIUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class AppContext extends Application {
	/**
	 * Stays null until onCreate runs, so getInstance must not be called earlier.
	 */
	private static AppContext instance;
	public UserInfo userInfo;
	public int statuFlag = -1;
	public int errorCode = -1;

	public static AppContext getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Must run before any displayImage call, such as the one in DatailAdapter.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// 下载进度广播写入数据库
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A new DAO is opened for each broadcast and closed right after, so no database
				// handle outlives one update.
				DownloadDao dao = new DownloadDao(AppContext.this);
				// Missing extras default to 0 or false. A RealStatus of 0 therefore marks the row
				// as downloading, as updateCourseware shows.
				dao.updateCourseware(intent.getIntExtra("CoursewareId", 0), intent.getLongExtra("DoneSize", 0),
						intent.getIntExtra("RealStatus", 0), intent.getBooleanExtra("DownloadComplete", false));
				dao.closeDb();
			}
		}, new IntentFilter("com.veldelin.simpleness.update.receiver"));
	}

	public boolean isLogin() {
		return userInfo != null;
	}

	public static boolean isExistNetSchool(Context context, List<MyNetSchoolInfo> list) {
		// Compares the saved netschoolId with each school's id as a string. It returns true on the
		// first match, and false for an empty list or when nothing matches.
		String netschoolId = SpUtils.getInstance(context).get("netschoolId", "");
		for (MyNetSchoolInfo info : list) {
			if (netschoolId.equals(String.valueOf(info.getId()))) {
				return true;
			}
		}
		return false;
	}

	public void judgeDownloadService(Context context) {
		// Both checks must pass. If the user is logged out or offline, nothing is started.
		if (isLogin() && UIUtils.isNetworkAvailable()) {
			context.startService(new Intent(context, DownloadService.class));
		}
	}
}
