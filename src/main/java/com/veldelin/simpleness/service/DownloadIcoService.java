/*
 * Downloads the current school's splash image on a pooled worker thread and records that it
 * arrived. onStartCommand reads netschoolId and logoUrl from the config preferences on the calling
 * thread. The worker then saves logoUrl into the splash folder as <netschoolId>.jpg. Only after a
 * 200 reply has been copied in full does it set netschoolId_<id> to true in the netschoolIds
 * preferences. Every run ends in stopSelf, whether the fetch worked or not.
 */
package com.veldelin.simpleness.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.veldelin.simpleness.utils.SpUtils;
import com.veldelin.simpleness.utils.ThreadPoolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 下载当前网校的启动图 */
public class DownloadIcoService extends Service {
	/**
	 * Public and static so that readers of the image can build the same path; for school id 1 the
	 * file is this folder plus /1.jpg.
	 */
	public static String splashScreenImagePath = Environment.getExternalStorageDirectory() + "/netschool/splash";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String netschoolId = SpUtils.getInstance(this).get("netschoolId", "");
		final String logoUrl = SpUtils.getInstance(this).get("logoUrl", "");
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					File dir = new File(splashScreenImagePath);
					dir.mkdirs();
					conn = (HttpURLConnection) new URL(logoUrl).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						FileOutputStream fos = new FileOutputStream(new File(dir, netschoolId + ".jpg"));
						byte[] buffer = new byte[4096];
						int len;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
						fos.close();
						is.close();
						getSharedPreferences("netschoolIds", MODE_PRIVATE).edit().putBoolean("netschoolId_" + netschoolId, true).commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				stopSelf();
			}
		});
		return START_NOT_STICKY;
	}
}
