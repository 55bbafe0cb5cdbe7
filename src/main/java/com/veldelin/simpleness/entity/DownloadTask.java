/*
 * Serializable course record for a download. Its fields match what DownloadDao.addCourseInfo
 * writes to the course table, and all of them are fixed at construction.
 */
package com.veldelin.simpleness.entity;

import java.io.Serializable;

public class DownloadTask implements Serializable {

	private int courseId;
	private String courseName;
	private int accountId;
	private int orgId;

	public DownloadTask(int courseId, String courseName, int accountId, int orgId) {
		this.courseId = courseId;
		this.courseName = courseName;
		this.accountId = accountId;
		this.orgId = orgId;
	}

	public int getCourseId() {
		return courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public int getAccountId() {
		return accountId;
	}

	public int getOrgId() {
		return orgId;
	}
}
