/*
 * Single shared Runnable that passes the most recently stored DownloadItem and its url to
 * Downloader. updateData must be called before run, because run reads downloadItem. The context
 * and accountId arguments are not stored.
 */
package com.veldelin.simpleness.download;

import android.content.Context;

import com.veldelin.simpleness.app.AppContext;
import com.veldelin.simpleness.entity.DownloadItem;

public class DownloadRunnable implements Runnable {

	/**
	 * Every caller gets this one instance, so a later updateData replaces the item that any
	 * pending run will use.
	 */
	private static DownloadRunnable instance = new DownloadRunnable();
	private AppContext appContext;
	private DownloadItem downloadItem;

	public static DownloadRunnable getInstance() {
		return instance;
	}

	public void updateData(Context context, AppContext appContext, int accountId, DownloadItem downloadItem) {
		this.appContext = appContext;
		this.downloadItem = downloadItem;
	}

	@Override
	public void run() {
		Downloader.getInstance().updateDownloadParam(appContext, downloadItem.getDownloadUrl(), downloadItem);
	}
}
