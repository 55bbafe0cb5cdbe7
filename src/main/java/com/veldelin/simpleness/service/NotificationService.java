/*
 * Polls every 3 seconds, after a 1-second delay, whether the process named by Process_Name is
 * running. The Timer for this starts in onCreate. When that process is gone, the task calls the
 * binder's stop(), which stops CheckOnlineService, UpdateService and DownloadService, stops this
 * service and kills the current process. The binder returned from onBind also offers start(),
 * which launches that package's launch activity with FLAG_ACTIVITY_CLEAR_TOP. onDestroy cancels
 * the timer, so polling ends with the service.
 */
package com.veldelin.simpleness.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.veldelin.simpleness.utils.AppLog;
import com.veldelin.simpleness.utils.UIUtils;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {

	public final static String TAG = "NotificationService";
	private String Process_Name = "com.veldelin.simpleness.activity";
	private Context mContext;
	
	Timer timer = new Timer();

	@Override
	public void onCreate() {
		super.onCreate();
		mContext=this;
		timer.schedule(task, 1000, 3000);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return (IBinder) notificationService;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check keeps a repeated onDestroy from touching a cancelled timer.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	private INotificationService notificationService=new INotificationService.Stub() {
		@Override
		public void stop() throws RemoteException {
			AppLog.d(TAG, "kill ..........");
			Intent checkintent = new Intent(getBaseContext(), CheckOnlineService.class);
			stopService(checkintent);
			Intent updateintent = new Intent(getBaseContext(), UpdateService.class);
			stopService(updateintent);
			Intent downloadintent = new Intent(getBaseContext(), DownloadService.class);
			stopService(downloadintent);
			NotificationService.this.stopSelf();
			// Kills the current process. System.exit follows as a second way to end it.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
		@Override
		public void start() throws RemoteException {
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(Process_Name);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	};
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// A false result triggers the same shutdown path a bound client gets by calling
			// stop().
			if (!UIUtils.isProessRunning(mContext, Process_Name)) {
				try {
					notificationService.stop();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
