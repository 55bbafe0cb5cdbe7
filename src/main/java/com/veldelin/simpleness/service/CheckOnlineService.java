/*
 * Polls checkOnlineUrl on a daemon Timer, first after one second and then every three seconds. The
 * task runs on the timer thread and only posts to a main-looper handler. That handler clears the
 * saved password, opens LoginActivity in a new cleared task with isOut set, and stops the service.
 * onDestroy cancels the timer.
 */
package com.veldelin.simpleness.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.veldelin.simpleness.activity.LoginActivity;
import com.veldelin.simpleness.http.HttpHelper;
import com.veldelin.simpleness.http.UrlHelper;
import com.veldelin.simpleness.utils.SpUtils;

import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

/** 轮询账号是否仍在线，在其他设备登录后退回登录页 */
public class CheckOnlineService extends Service {
	/**
	 * true makes the timer thread a daemon, so it does not keep the process alive on its own.
	 */
	private Timer timer = new Timer(true);

	@Override
	public void onCreate() {
		super.onCreate();
		// task is a field initialized at construction, so it is already set when onCreate
		// schedules it.
		timer.schedule(task, 1000, 3000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Bound to the main looper so the password reset and the activity start run on the main
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			SpUtils.getInstance(CheckOnlineService.this).put("password", "");
			Intent intent = new Intent(CheckOnlineService.this, LoginActivity.class);
			intent.putExtra("isOut", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			stopSelf();
		}
	};

	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			String result = HttpHelper.doCookieGet(CheckOnlineService.this, UrlHelper.checkOnlineUrl);
			try {
				// A null reply, bad JSON or a missing online key is ignored and polling continues.
				// Only an explicit false logs the user out.
				if (result != null && !new JSONObject(result).getBoolean("online")) {
					// Cancelling first stops further polls before stopSelf leads to onDestroy.
					cancel();
					handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
			}
		}
	};
}
