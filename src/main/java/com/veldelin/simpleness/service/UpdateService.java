/*
 * Checks for a newer app version and downloads it, in one of two modes chosen by the serviceType
 * extra. "check_update" fetches an update XML on a pool thread and parses it through XmlUtil into
 * the update array. It then posts 108 or 109 to handler. On 108 the installed versionCode is
 * compared with update[0], and a system-level dialog is shown when the installed one is lower.
 * "Update" builds a progress notification and runs updateRunnable on a new thread. The runnable
 * streams the APK into updateFile, checks its package name and signature, and posts 1 or 2 to
 * updateHandler to show an install prompt or a failure notice. Update mode uses updateDir and
 * updateFile set by an earlier check in the same service instance.
 */
package com.veldelin.simpleness.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.veldelin.simpleness.activity.R;
import com.veldelin.simpleness.app.AppContext;
import com.veldelin.simpleness.utils.AppLog;
import com.veldelin.simpleness.utils.DialogUtils;
import com.veldelin.simpleness.utils.ThreadPoolUtil;
import com.veldelin.simpleness.utils.ToastUtils;
import com.veldelin.simpleness.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UpdateService extends Service {

	private String[] update;
	private String serviceType;
	/**
	 * When true, the loading dialog is dismissed and results such as "already latest" or "check
	 * failed" are shown. Otherwise the check stays silent unless a newer version exists.
	 */
	private boolean isfromSetting=false;
	private String apkName;
	private final String UPDATE = "Update";
	private final String CHECK_UPDATE = "check_update";
	private PackageInfo pinfo=null;
	/**
	 * Cleared in onDestroy. The copy loop in downloadUpdateFile tests it for every chunk.
	 */
	private boolean isDownLoad=true;
	//下载文件保存路径
	private File updateDir = null;
	private File updateFile = null;
	
	// 创建通知
	private NotificationManager updateNotificationManager =null; 
	private Notification updateNotification =null;
	// 通知栏跳转Intent
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	private AppContext appContext;
	private RemoteViews mRemoteViews;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		isDownLoad=false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.d("UpdateService", "intent="+intent);
		if(intent!=null){
			serviceType=intent.getStringExtra("serviceType");
			if(CHECK_UPDATE.equals(serviceType)){
				isfromSetting=intent.getBooleanExtra("isfromSetting",false);
				try {
					// If the lookup fails, pinfo stays null, updateData throws on
					// pinfo.versionCode, and its catch stops the service.
					pinfo=getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				updateSoft();	
			}else if(UPDATE.equals(serviceType)){
				apkName=intent.getStringExtra("apkName");
				mRemoteViews=new RemoteViews(getPackageName(), R.layout.update_progress);
				updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The notification uses the custom RemoteViews as its content. downloadUpdateFile
				// later changes mRemoteViews and re-posts notification id 0 to show progress.
				updateNotification = new Notification();
				// 指定个性化视图
				updateNotification.contentView = mRemoteViews;
				updateIntent = new Intent(this,UpdateService.class);
				updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
				// 指定内容意图
				updateNotification.icon =R.drawable.ic_launcher; 
				updateNotification.tickerText = "开始下载";
				updateNotification.contentIntent = updatePendingIntent;
				updateNotificationManager.notify(0,updateNotification);
				new Thread(new updateRunnable()).start();//这个是下载的重要代码，是下载的实现
 			}
		}
		return START_STICKY;
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 108 means the XML was fetched and parsed. 109 means any failure; that path also
			// stops the service.
			case 108:
				if(isfromSetting){
					DialogUtils.dismissLoading();
				}
				updateData();
				break;
			case 109:
				if(isfromSetting){
					DialogUtils.dismissLoading();
					ToastUtils.makeText(UpdateService.this, "检查失败", Toast.LENGTH_SHORT);
				}
				UpdateService.this.stopSelf();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * update
	 */
	private void updateData() {
		try {
			// update[0] is parsed as the server's version code. For example, installed 12 and
			// update[0] "13" gives 12 < 13, so the dialog is shown. Equal or higher only shows a
			// tip, and only when the check came from settings.
			int versionCode=pinfo.versionCode;
			if(versionCode<Integer.parseInt(update[0])){
				// If external storage is not mounted, updateFile stays null and the dialog always
				// offers a fresh download.
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					//获得存储卡的路径  
					updateDir = new File(Environment.getExternalStorageDirectory(), 
							Global.downloadDir);
					// update[3] is cut down to its last path segment. The same name is used both
					// for the local file and as the apkName appended to the download base address.
					update[3] = new File(update[3]).getName();
					updateFile = new File(updateDir.getPath(), update[3]);
				}
				updateDialog();
			}else {
				if (isfromSetting) {
					ToastUtils.makeTip(this, "当前已经是最新版本!", Toast.LENGTH_SHORT, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			stopSelf();
		}
	};
	/**
	 * update dialog
	 */
	private void updateDialog() {
		appContext=(AppContext) getApplicationContext();
		
		final DialogUtils dialogUtils=new DialogUtils(appContext, R.style.dialog_user);
		
		// An already downloaded file is kept only if its versionCode is at least update[0] and its
		// signature matches. For example, a cached APK with versionCode 12 against update[0] "13"
		// is deleted, and the button again offers an upgrade.
		if(updateFile!=null&&updateFile.exists()){
			if(apkInfo(updateFile.getAbsolutePath())<Integer.parseInt(update[0])){
				if(updateNotificationManager!=null){
					// Removes the earlier download's notification, id 0, before a new download
					// replaces the stale file.
					updateNotificationManager.cancel(0);
				}
				dialogUtils.setDialog_ok("马上升级");
				updateFile.delete();
			}else if(!hasAppSignature(updateFile)){
				dialogUtils.setDialog_ok("马上升级");
				updateFile.delete();
			}else{
				dialogUtils.setDialog_ok("马上安装");
			}
		}else {
			dialogUtils.setDialog_ok("马上升级");
		}
		dialogUtils.setDialog_cancel("以后再说");
		dialogUtils.setDialog_text("检查到新版本！最新版本是V "+update[1]+"\n" +
				"更新内容：\n"+update[4]);
		dialogUtils.setOnCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogUtils.dismiss();
				UpdateService.this.stopSelf();
			}
		});
		dialogUtils.setOnOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action is chosen by the button text, so the labels set above decide between
				// downloading and installing.
				if("马上升级".equals(dialogUtils.getDialog_ok().getText().toString())){
					// Starting the already running service again delivers a new onStartCommand to
					// the same instance, so updateDir and updateFile stay set for updateRunnable.
					Intent updateintent=new Intent(UpdateService.this,UpdateService.class);
					updateintent.putExtra("serviceType", UPDATE);
					updateintent.putExtra("apkName", update[3]);
					startService(updateintent);
				}else{
					Uri uri = Uri.fromFile(updateFile);
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.setDataAndType(uri,"application/vnd.android.package-archive"); 
					appContext.startActivity(intent);
				}
				dialogUtils.dismiss();
			}
		});
		dialogUtils.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);//可在全局弹出
		dialogUtils.show();
	}
	/**
	 * 获取apk的android:versionCode
	 * @param absPath apk包的路径  
	 * @return 
	 */  
	private int apkInfo(String absPath) {  
		// Returns -1 when parsing throws, 0 when the archive cannot be read, and otherwise its
		// versionCode. Both -1 and 0 are below any positive update[0], so such a file is treated
		// as outdated and deleted.
		PackageManager pm = appContext.getPackageManager();     
		PackageInfo pkgInfo = null;   
		int versionCode = -1;
		try {   
			pkgInfo = pm.getPackageArchiveInfo(absPath, PackageManager.GET_ACTIVITIES); 
			if(pkgInfo != null) {    
				versionCode = pkgInfo.versionCode;  
			} else
				versionCode = 0;
		} catch (Exception e) {
	
		}
		return versionCode;
	}
	/**
	 * 判断apk包名与签名是否与当前应用一致
	 * @param apk apk文件
	 * @return 
	 */
	private boolean hasAppSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// An archive that is unparsable or unsigned fails before any comparison.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// The package name must equal this app's. Arrays.equals also requires the same number
			// of signatures in the same order.
			return getPackageName().equals(archive.packageName)
					&& Arrays.equals(own.signatures, archive.signatures);
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * 检测软件更新
	 */
	public void updateSoft() {
		ThreadPoolUtil.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// 创建HttpClient对象
					HttpClient httpclient = new DefaultHttpClient();
					// 建立一个新的请求
					HttpParams params=httpclient.getParams();
					HttpPost httppost = new HttpPost("http://stat.netschool.example/client/android/netschool/update.xml");
					// 设置连接超时
					HttpConnectionParams.setConnectionTimeout(params, 5*1000);
					// 获取 HttpResponse 的实例
					HttpResponse response = httpclient.execute(httppost);
					// 判断是否请求成功
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						// 获取返回的数据
						byte[] xml = EntityUtils.toByteArray(response.getEntity());
						
						InputStream is=new ByteArrayInputStream(xml);
						// The message is sent only after update has been assigned, so handling of
						// 108 on the main thread reads the parsed array.
						update = XmlUtil.updateXml(is);
						handler.sendEmptyMessage(108);
					}else{
						handler.sendEmptyMessage(109);
					}
				} catch (Exception e) {
					// Any exception here, including a parse failure inside XmlUtil, is reported as
					// 109.
					handler.sendEmptyMessage(109);
				}
			}
		});
		
	}
	private final Handler updateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// On success, the notification's tap target becomes an ACTION_VIEW intent for the
				// APK file. It is set to auto-cancel, and the default sound plays when it is
				// re-posted with id 0.
				UpdateService.this.stopService(updateIntent);
				updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;		
				//点击后通知从通知栏消失
				Uri uri = Uri.fromFile(updateFile);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(uri,"application/vnd.android.package-archive");
				
				updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, 0);
				updateNotification.defaults = Notification.DEFAULT_SOUND;
				updateNotification.setLatestEventInfo(UpdateService.this, "网校课堂", "下载完成,点击安装。",updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				break;
			case 2:
				updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;		
				updateNotification.setLatestEventInfo(UpdateService.this, "网校课堂", "下载失败！",updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				UpdateService.this.stopService(updateIntent);
				break;
			}
		}
	};
	class updateRunnable implements Runnable{
		/**
		 * One Message is obtained per runnable. It is set to 1, or to 2 on an exception. If
		 * downloadUpdateFile returns 0 bytes, no message is sent and the progress notification
		 * stays as it was.
		 */
		Message message = updateHandler.obtainMessage();
		public void run() {
			message.what = 1;
			try {
				if(!updateDir.exists()){
					updateDir.mkdirs();
				}
				if(!updateFile.exists()){
					updateFile.createNewFile();
				}
				// The downloaded file is checked for signature again. On a mismatch it is deleted
				// and an exception is thrown, which routes to message 2.
				if( downloadUpdateFile("http://stat.netschool.example/client/android/netschool/"+apkName, updateFile) > 0 ){
					if(!hasAppSignature(updateFile)){
						updateFile.delete();
						throw new Exception("fail!");
					}
					updateHandler.sendMessage(message);
				}          
			}catch(Exception ex){
				ex.printStackTrace();
				message.what = 2;
				updateHandler.sendMessage(message);
			}                                                             
		}
	}
	public class Global{
	    //下载目录
	    public final static String downloadDir = "netschool/download/";
	    
	}
	/**
	 * Streams downloadUrl into saveFile and returns the number of bytes written. It throws on a
	 * 404 response or an I/O error.
	 */
	public long downloadUpdateFile(String downloadUrl,File saveFile) throws Exception{
		int downloadCount = 0;
		int currentSize = 0;
		long totalSize = 0;
		int updateTotalSize = 0;
		
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;
      
		try{
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection)url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if(currentSize > 0){
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// The content length is the denominator for every percentage computed in the loop
			// below.
			updateTotalSize = httpConnection.getContentLength();
			if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream(); 
			// append is false, so any existing content of saveFile is overwritten from the start.
			fos = new FileOutputStream(saveFile, false);
			byte buffer[] = new byte[4096];
			int readsize = 0;
			
			// The loop reads 4096-byte chunks and stops at end of stream or once onDestroy clears
			// isDownLoad.
			while((readsize = is.read(buffer)) > 0 && isDownLoad){
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// Limits notification updates. The first chunk always updates; after that, an
				// update happens when the percent minus 1 exceeds the update count. With count 1
				// the next update comes at 3%, then at 4%, and so on, about one per percent.
				if((downloadCount == 0) || (int) (totalSize*100/updateTotalSize) -1 > downloadCount) {
					downloadCount ++;
					mRemoteViews.setProgressBar(R.id.content_view_progress, 100, (int) (totalSize*100/updateTotalSize), false);
					mRemoteViews.setTextViewText(R.id.content_view_text1, "网校课堂:"+(int) (totalSize*100/updateTotalSize)+"%");
					updateNotificationManager.notify(0, updateNotification);
				}
			}
		} finally{
			// A download stopped by onDestroy removes its notifications.
			if(!isDownLoad){
				updateNotificationManager.cancel(0);
				if(updateNotificationManager!=null){
					updateNotificationManager.cancelAll();
				}
			}
			// The connection and both streams are closed here whether the copy finished or threw.
			if(httpConnection != null){
				httpConnection.disconnect();
			}
			if(is != null){
				is.close();
			}
			if(fos != null){
				fos.close();
			}
		}
		return totalSize;
	}

}
