/*
 * SQLite store for downloads in download.db, with a course table and a courseware table whose rows
 * are unique per account. The insert methods skip rows whose unique key already exists. The count
 * and fetch queries filter courseware by account, org and status, and updateCourseware records the
 * progress sent by download broadcasts. Each instance opens a writable database in its constructor
 * and keeps it open until closeDb, so callers must close it when they are done.
 */
package com.veldelin.simpleness.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veldelin.simpleness.entity.DownloadItem;
import com.veldelin.simpleness.entity.DownloadTask;

import java.util.ArrayList;

public class DownloadDao {

	private SQLiteDatabase db;

	public DownloadDao(Context context) {
		// getWritableDatabase runs onCreate the first time the file is made, which creates both
		// tables.
		db = new SQLiteOpenHelper(context, "download.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// unique(accountId, courseId) lets each course appear once per account. The
				// CONFLICT_IGNORE inserts below depend on this.
				db.execSQL("create table course(courseId integer, courseName text, accountId integer, orgId integer, unique(accountId, courseId))");
				db.execSQL("create table courseware(coursewareId integer, courseId integer, accountId integer, orgId integer, name text, "
						+ "downloadUrl text, filePath text, coursewareTotal integer, doneSize integer, downloadStatu integer, "
						+ "isEncrypt integer, unique(accountId, coursewareId))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public boolean hasCoursewareAtCourse(String accountId, String courseId) {
		// Arguments are bound as strings. Integer column affinity makes "12" compare equal to a
		// stored 12.
		return DatabaseUtils.longForQuery(db, "select count(*) from course where accountId=? and courseId=?",
				new String[]{accountId, courseId}) > 0;
	}

	public void addCourseInfo(ArrayList<DownloadTask> list) {
		for (DownloadTask task : list) {
			ContentValues values = new ContentValues();
			values.put("courseId", task.getCourseId());
			values.put("courseName", task.getCourseName());
			values.put("accountId", task.getAccountId());
			values.put("orgId", task.getOrgId());
			// An existing (accountId, courseId) pair is skipped, so the first stored courseName is
			// kept.
			db.insertWithOnConflict("course", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	//已存在的课件不再添加
	public void addCoursewareInfo(ArrayList<DownloadItem> list) {
		for (DownloadItem item : list) {
			ContentValues values = new ContentValues();
			values.put("coursewareId", item.getCoursewareId());
			values.put("courseId", item.getCourseId());
			values.put("accountId", item.getAccountId());
			values.put("orgId", item.getOrgId());
			values.put("name", item.getName());
			values.put("downloadUrl", item.getDownloadUrl());
			values.put("filePath", item.getFilePath());
			values.put("coursewareTotal", item.getCoursewareTotal());
			values.put("doneSize", item.getDoneSize());
			values.put("downloadStatu", item.getDownloadStatu());
			// The boolean is stored as 1 or 0, and getCourseware reads 1 back as true.
			values.put("isEncrypt", item.isEncrypt() ? 1 : 0);
			// An existing (accountId, coursewareId) row keeps its current progress and status; the
			// new values are dropped.
			db.insertWithOnConflict("courseware", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	public int hasCoursewareInStatus(String accountId, String orgId, String status) {
		// Returns how many rows match, not a flag. For example, 3 rows with status "0" return 3.
		return (int) DatabaseUtils.longForQuery(db, "select count(*) from courseware where accountId=? and orgId=? and downloadStatu=?",
				new String[]{accountId, orgId, status});
	}

	public DownloadItem getCourseware(String accountId, String orgId, String status) {
		DownloadItem item = null;
		// Ordering by rowid picks the earliest inserted match. The method returns null when no row
		// matches.
		Cursor c = db.rawQuery("select * from courseware where accountId=? and orgId=? and downloadStatu=? order by rowid limit 1",
				new String[]{accountId, orgId, status});
		if (c.moveToFirst()) {
			// Column indexes follow the create table order and map one to one onto the constructor
			// arguments, so a schema change must keep the two in step.
			item = new DownloadItem(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4), c.getString(5),
					c.getString(6), c.getLong(7), c.getLong(8), c.getInt(9), c.getInt(10) == 1);
		}
		c.close();
		return item;
	}

	//RealStatus 0:开始或进度 -> 1下载中; 下载结束时保存真实状态(2暂停 3失败 4完成 5无网络 6停止)
	public void updateCourseware(int coursewareId, long doneSize, int realStatus, boolean downloadComplete) {
		ContentValues values = new ContentValues();
		values.put("doneSize", doneSize);
		// Traces: realStatus 0 stores status 1. realStatus 4 with downloadComplete true stores 4.
		// realStatus 2 with downloadComplete false updates only doneSize.
		if (realStatus == 0) {
			values.put("downloadStatu", 1);
		} else if (downloadComplete) {
			values.put("downloadStatu", realStatus);
		}
		// Matches on coursewareId alone, so rows with that id are updated for every account.
		db.update("courseware", values, "coursewareId=?", new String[]{coursewareId + ""});
	}

	public void closeDb() {
		db.close();
	}
}
