/*
 * Serializable record of one courseware download that mirrors a courseware row: ids, name, url,
 * file path, total and done sizes, status and an encryption flag. Only the status can change after
 * construction.
 */
package com.veldelin.simpleness.entity;

import java.io.Serializable;

public class DownloadItem implements Serializable {

	private int coursewareId;
	private int courseId;
	private int accountId;
	private int orgId;
	private String name;
	private String downloadUrl;
	private String filePath;
	private long coursewareTotal;
	private long doneSize;
	private int downloadStatu;//0等待 1下载中 2暂停 3失败 4完成 5无网络 6停止
	private boolean isEncrypt;

	/**
	 * The argument order matches the courseware column order, and DownloadDao.getCourseware relies
	 * on that.
	 */
	public DownloadItem(int coursewareId, int courseId, int accountId, int orgId, String name, String downloadUrl,
			String filePath, long coursewareTotal, long doneSize, int downloadStatu, boolean isEncrypt) {
		this.coursewareId = coursewareId;
		this.courseId = courseId;
		this.accountId = accountId;
		this.orgId = orgId;
		this.name = name;
		this.downloadUrl = downloadUrl;
		this.filePath = filePath;
		this.coursewareTotal = coursewareTotal;
		this.doneSize = doneSize;
		this.downloadStatu = downloadStatu;
		this.isEncrypt = isEncrypt;
	}

	public int getCoursewareId() {
		return coursewareId;
	}

	public int getCourseId() {
		return courseId;
	}

	public int getAccountId() {
		return accountId;
	}

	public int getOrgId() {
		return orgId;
	}

	public String getName() {
		return name;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getCoursewareTotal() {
		return coursewareTotal;
	}

	public long getDoneSize() {
		return doneSize;
	}

	public int getDownloadStatu() {
		return downloadStatu;
	}

	/**
	 * The only setter. It lets the status move on, for example from 0 to 1, on the same object.
	 */
	public void setDownloadStatu(int downloadStatu) {
		this.downloadStatu = downloadStatu;
	}

	public boolean isEncrypt() {
		return isEncrypt;
	}
}
