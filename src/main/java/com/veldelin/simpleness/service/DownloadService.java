/*
 * Queues courseware downloads that arrive in start intents into the DownloadDao, then picks one
 * pending record, hands it to the shared DownloadRunnable singleton, and starts or wakes a single
 * worker thread. onCreate must run first, because it sets appContext, dao and an unstarted thread
 * that onStartCommand relies on. Each onStartCommand rereads the login state, the account id and
 * the net-school id. The UI is informed through two broadcast actions: one carries only a
 * RealStatus code, and the other carries sizes and the courseware id of the chosen item. The
 * application's statuFlag is set to -1 on create, and to 6 when no user is logged in or the
 * service is destroyed.
 */
package com.veldelin.simpleness.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.veldelin.simpleness.app.AppContext;
import com.veldelin.simpleness.download.DownloadDao;
import com.veldelin.simpleness.download.DownloadRunnable;
import com.veldelin.simpleness.entity.DownloadItem;
import com.veldelin.simpleness.entity.DownloadTask;
import com.veldelin.simpleness.utils.AppLog;
import com.veldelin.simpleness.utils.DownloadConstant;
import com.veldelin.simpleness.utils.SpUtils;

import java.util.ArrayList;

public class DownloadService extends Service implements DownloadConstant{

	private final static String TAG = "DownloadService";
	private DownloadItem downloadItem;
	private ArrayList<DownloadTask> courseList;//课程列表
	private ArrayList<DownloadItem> tempList;
	private DownloadDao dao;
	private AppContext appContext;
	/**
	 * The one worker thread that runs the DownloadRunnable singleton. A new Thread is built only
	 * after this one has terminated, because a Thread object cannot be started twice.
	 */
	private Thread thread = null;
	private int accountId;
	private int orgId;
	/**
	 * Taken from the allPause extra. When no record is in status 0 or 1 and this is true, the UI
	 * receives RealStatus 2.
	 */
	private boolean allPause = false;

	@Override
	public void onCreate() {
		super.onCreate();
		AppLog.d(TAG, "Create Service .......");
		appContext = (AppContext) getApplication();
		dao = new DownloadDao(DownloadService.this);
		appContext.statuFlag = -1;
		if(thread == null){
			// The thread is only built here. onStartCommand starts it after an item has been
			// chosen.
			thread = new Thread(DownloadRunnable.getInstance());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(appContext.isLogin()){
			accountId = appContext.userInfo.accountid;
			// Read on every start, so a changed netschoolId takes effect on the next call. The
			// default "-1" gives orgId -1.
			orgId = Integer.parseInt(SpUtils.getInstance(appContext).get("netschoolId", "-1"));
			if(intent != null){
				// A school switch broadcasts RealStatus 6, hands control to judgeDownloadService
				// and returns without touching the queues.
				if(intent.getBooleanExtra("SwitchNetSchool", false)){
					sendBroadcastToUI(6);
					appContext.judgeDownloadService(this);
					return START_STICKY;
				}
				if(intent.getSerializableExtra("courselist") != null){
					courseList = (ArrayList<DownloadTask>) intent.getSerializableExtra("courselist");
				}else{
					courseList = new ArrayList<>();
				}
				if(intent.getSerializableExtra("coursewarelist") != null){
					tempList = (ArrayList<DownloadItem>) intent.getSerializableExtra("coursewarelist");
				}else{
					tempList = new ArrayList<>();
				}
				allPause = intent.getBooleanExtra("allPause", false);
			}else{
				// A null intent, as on a sticky restart, adds nothing new and resumes from what
				// the database already holds.
				tempList = new ArrayList<>();
			}
			// Only the first item's course id is checked, so every item in one intent is stored as
			// belonging to that one course.
			if(tempList.size() > 0){
				//判断是否存在课程
				if(dao.hasCoursewareAtCourse(accountId+"", tempList.get(0).getCourseId()+"")){
					//存在 不要创建course直接添加courseware信息
					dao.addCoursewareInfo(tempList);
				}else{
					//不存在 添加course，courseware信息
					dao.addCourseInfo(courseList);
					dao.addCoursewareInfo(tempList);
				}
				// RealStatus -2 tells the download page that new items were stored.
				sendBroadcastToUI(-2);
			}
			AppLog.d(TAG, "service .... " + orgId + "/" + accountId);
			// Records with status "0" are served before records with status "1". The status is
			// passed to the DAO as text.
			if(dao.hasCoursewareInStatus(accountId+"", orgId+"", "0") > 0){
				//只要线程没有死掉就获取未下载的courseware
				if(thread.getState() == Thread.State.RUNNABLE){
					AppLog.d(TAG, "RUNNABLE ...... ");
					return START_STICKY;
				}
				if(!getOneCoursewareInfo(0, 1)){
					return START_STICKY;
				}
			}else if(dao.hasCoursewareInStatus(accountId+"", orgId+"", "1") > 0){
				if(!getOneCoursewareInfo(1, 1)){
					return START_STICKY;
				}
			}else{
				//没有
				if(allPause){
					sendBroadcastToUI(2);
				}
				return START_STICKY;
			}
			// The runnable must receive the current account and item before it is started or
			// interrupted.
			DownloadRunnable.getInstance().updateData(this, appContext, accountId, downloadItem);
			AppLog.d(TAG, "thread:State = " + thread.getState());
			// A NEW thread is started, and a TERMINATED one is replaced and started. Any other
			// state (blocked, waiting or sleeping) is interrupted after 5 ms.
			if(thread.getState() == Thread.State.NEW){
				if (!thread.isAlive()) {
					thread.start();
				}
			}else if(thread.getState() == Thread.State.TERMINATED){
				thread = new Thread(DownloadRunnable.getInstance());
				thread.start();
			}else{
				try {
					Thread.sleep(5);
					thread.interrupt();
				} catch (Exception e) {
					Log.d(TAG, "sleep error...");
					e.printStackTrace();
				}
			}
		}else{
			sendBroadcastToUI(6);
			appContext.statuFlag = 6;
		}
		return START_STICKY;
	}

	/**
	 * Queries the DAO and retries once when nothing is found. For example, (0,1) misses and
	 * recurses as (0,0); a second miss logs and returns false. A hit stores downloadItem and
	 * broadcasts it with downloadComplete true and realStatus 0.
	 */
	private boolean getOneCoursewareInfo(int status,int num) {
		AppLog.d(TAG, "getOne:status = " + status);
		downloadItem = dao.getCourseware(accountId+"", orgId+"", status+"");
		if(downloadItem != null){
			//存在下载,发送广播
			sendBroadcast(true, 0,downloadItem.getCoursewareId());
		}else{
			//不存在下载，再查找一次,如果num=0则不再查找 避免死循环
			if(num > 0){
				return getOneCoursewareInfo(status, 0);
			}else{
				Log.d(TAG, "exception。。。can not find"+status+"data status");
				return false;
			}
		}
		return true;
	}
	
	private void sendBroadcastToUI(int realStatus){//发送通知给download页面刷新
		Intent intent = new Intent();
		intent.setAction("com.veldelin.simpleness.update.ui.receiver");
		intent.putExtra("RealStatus", realStatus);
		sendBroadcast(intent);
	}
	
	/**
	 * Sizes are read from the downloadItem field, so that field must already be set. DownSpeed is
	 * always sent as 0.
	 */
	public void sendBroadcast(boolean downloadComplete,int realStatus,int coursewareid){
		Intent intent = new Intent();
		intent.setAction("com.veldelin.simpleness.update.receiver");
		intent.putExtra("TotalSize", downloadItem.getCoursewareTotal());
		intent.putExtra("DoneSize", downloadItem.getDoneSize());
		intent.putExtra("DownSpeed", 0);
		intent.putExtra("DownloadComplete", downloadComplete);//是否下载完成
		intent.putExtra("RealStatus", realStatus);
		intent.putExtra("CoursewareId", coursewareid);
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// Marks statuFlag 6 and closes the DAO's database. The worker thread is not stopped here.
		appContext.statuFlag = 6;
		dao.closeDb();
		super.onDestroy();
	}

}
