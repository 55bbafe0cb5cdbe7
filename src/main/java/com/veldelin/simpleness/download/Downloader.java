/*
 * Downloads one courseware file over HTTP into a local file, resuming from the byte count already
 * stored, and reports progress and the final state by broadcast. One shared instance is configured
 * by updateDownloadParam, which copies size, path and done count from the DownloadItem and then
 * runs download synchronously on the calling thread. download streams bytes into a
 * RandomAccessFile and checks the item's status on each pass so pauseDownload can stop it. On
 * failure it requests a fixed external URL to choose an error code, then retries by calling
 * itself. The helper methods share mDoneSize, retryCount and realStatus with it.
 */
package com.veldelin.simpleness.download;

import android.content.Intent;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.veldelin.simpleness.app.AppContext;
import com.veldelin.simpleness.entity.DownloadItem;
import com.veldelin.simpleness.service.DownloadService;
import com.veldelin.simpleness.utils.ASEncrypt;
import com.veldelin.simpleness.utils.AppLog;
import com.veldelin.simpleness.utils.DownloadConstant;
import com.veldelin.simpleness.utils.UIUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class Downloader implements DownloadConstant {

	private static final String TAG = "Downloader";

	private AppContext appContext; // Application上下文
	private DownloadItem downloadInfo; // 下载信息
	private String mDownloadUrl; // 课件下载地址
	private int coursewareId;
	private long mFileSize; // 文件总大小
	private long mDoneSize; // 已完成的字节数
	private String mFilePath; // 文件路径

	private int retryCount; // 重试次数
	private int realStatus; // 真实状态

	/**
	 * Returns the single instance that the holder class creates on first use; every
	 * updateDownloadParam call overwrites its fields, so only one download is tracked at a time.
	 */
	public static Downloader getInstance() {
		return Inner.downloader;
	}

	private static class Inner {
		private static Downloader downloader = new Downloader();
	}

	public void updateDownloadParam(AppContext appContext, String downloadUrl,
			DownloadItem downloadInfo) {
		this.appContext = appContext;
		this.mDownloadUrl = downloadUrl;
		this.downloadInfo = downloadInfo;

		this.coursewareId = this.downloadInfo.getCoursewareId();
		this.mFileSize = this.downloadInfo.getCoursewareTotal();
		this.mFilePath = this.downloadInfo.getFilePath();
		this.mDoneSize = this.downloadInfo.getDoneSize();

		// The parent directory must exist before the RandomAccessFile is opened, or opening it
		// fails.
		File file = new File(mFilePath);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		// Resets the shared flags that the loop and the final reporting read; a retryCount of 3
		// allows up to three further attempts from the finally block of download.
		this.appContext.statuFlag = -1;
		this.appContext.errorCode = -1;
		this.retryCount = 3;

		download();
	}

	/**
	 * 暂停下载
	 * 
	 * @param coursewareId
	 */
	public void pauseDownload(int coursewareId) {
		// Ignores the call when nothing is loaded or the id belongs to another courseware;
		// otherwise the running loop sees status 2 on its next pass and stops.
		if (downloadInfo == null || downloadInfo.getCoursewareId() != coursewareId) {
			return;
		}
		AppLog.d(TAG, "pause ....");
		downloadInfo.setDownloadStatu(2);
	}

	private void download() {
		if (UIUtils.isNetworkAvailable()) {
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			RandomAccessFile accessFile = null;
			try {
				AppLog.d(TAG, Thread.currentThread().getName() + "开始下载...");

				if (TextUtils.isEmpty(mDownloadUrl)) {
					updateDownloadFail(1002);
					return;
				}

				if (!mDownloadUrl.contains("?")) {
					mDownloadUrl += "?";
				} else {
					if (mDownloadUrl.lastIndexOf("?") != mDownloadUrl.length() - 1
							&& mDownloadUrl.lastIndexOf("&") != mDownloadUrl.length() - 1) {
						mDownloadUrl += "&";
					}
				}
				URL url = new URL(mDownloadUrl + "start=" + mDoneSize + "&end=" + mFileSize);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setRequestMethod("GET");

				// The free space is compared against the whole file size, not only the remaining
				// bytes.
				if (!checkSpace()) {
					updateDownloadFail(1004);
					return;
				}

				connection.setRequestProperty("User-Agent", "ableskyapp");

				connection.setRequestProperty("Connection", "Keep-Alive");

				connection.connect();
				int responseCode = connection.getResponseCode();
				Log.d(TAG, "request upgrade file code = " + responseCode);

				inputStream = connection.getInputStream();

				byte buffer[] = new byte[1048576];
				// Mode "rwd" writes content synchronously, and seeking to mDoneSize makes resumed
				// bytes follow those already on disk.
				accessFile = new RandomAccessFile(mFilePath, "rwd");
				accessFile.seek(mDoneSize);
				int speedSize = 0;
				int readSize = 0;
				long lastTime = System.currentTimeMillis();
				// The loop ends on status 2, statuFlag 6, end of stream, or once mDoneSize reaches
				// mFileSize.
				while (downloadInfo.getDownloadStatu() != 2 && appContext.statuFlag != 6) {
					if ((readSize = inputStream.read(buffer)) != -1
							&& mDoneSize < mFileSize) { // 有数据
						accessFile.write(buffer, 0, readSize);
						mDoneSize += readSize;
						speedSize += readSize;

						// 剩余不足100字节时读完余下数据，流中没有的部分补零填满
						int residue = (int) (mFileSize - mDoneSize);
						// Example: with mFileSize 1000 and mDoneSize 950, residue is 50, so up to
						// 50 more bytes are read into tail and all 50 are written, leaving
						// mDoneSize at 1000. A negative residue, from overshooting the size, skips
						// this step.
						if (residue <= 99 && residue > -1) {
							byte[] tail = new byte[residue];
							int got = 0;
							while (got < residue && (readSize = inputStream.read(tail, got, residue - got)) != -1) {
								got += readSize;
							}
							accessFile.write(tail, 0, residue);
							mDoneSize += residue;
							Log.d(TAG, "---已完成---" + mDoneSize + "---总长度---" + mFileSize
									+ "---相差---" + (mFileSize - mDoneSize));
						}

						// 更新下载速度
						int elapsedTime = (int) (System.currentTimeMillis() - lastTime);
						if (elapsedTime >= 1000) {
							// Integer division: 3,000,000 bytes over 1500 ms gives 1500 / 1000 = 1
							// second, so 3,000,000 is reported as the speed.
							int downloadSpeed = speedSize / (elapsedTime / 1000);
							sendBroadcast(downloadSpeed, false, 0);
							lastTime = System.currentTimeMillis();
							speedSize = 0;
						}
					} else {
						break;
					}

				}

				if (downloadInfo.getDownloadStatu() != 2 && appContext.statuFlag != 6) {
					// A download counts as finished when 0 to 99 bytes remain, which matches the
					// tail step inside the loop.
					if ((mFileSize - mDoneSize) >= 0 && (mFileSize - mDoneSize) <= 99) {
						// 下载完成
						retryCount = 0;
						realStatus = 4;
						// The key is the low byte of the id, so id 300 gives char 44.
						if (!downloadInfo.isEncrypt()) {
							ASEncrypt.FileEncrypt(mFilePath,
									(char) (coursewareId & 0xFF));
						}
						AppLog.d(TAG, Thread.currentThread().getName() + "下载成功");
					} else {
						// 下载失败
						if (retryCount >= 0) {
							Log.i(TAG, "剩余重试次数 ---" + retryCount);

							// A response of 200 from the external URL means the network works, so
							// the failure is charged to the download itself.
							try {
								URL checkUrl = new URL("http://www.baidu.com");
								HttpURLConnection checkConnection = (HttpURLConnection) checkUrl.openConnection();
								checkConnection.setReadTimeout(15000);
								checkConnection.setConnectTimeout(15000);
								int checkResponseCode = checkConnection.getResponseCode();
								checkConnection.disconnect();
								AppLog.d(TAG, "request upgrade file code = " + checkResponseCode);

								if (checkResponseCode == 200) {
									// Returning here still runs the outer finally block, which
									// decrements retryCount and calls download again.
									if (retryCount > 0) {
										return;
									}
									updateDownloadFail(1003);
								} else {
									updateDownloadFail(1001);
								}
							} catch (Exception e) {
								updateDownloadFail(1001);
								e.printStackTrace();
							} finally {
								shutdownConnect(connection, accessFile, inputStream);
							}
						}
						AppLog.d(TAG, Thread.currentThread().getName() + "下载失败");
					}
				} else {
					retryCount = 0;
					// 下载暂停或停止
					return;
				}

			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				exceptionHandling(connection, accessFile, inputStream, 1003);
			} catch (InterruptedIOException e) {
				// 读取被中断，按网络异常处理
				retryCount = 0;
				// With no retries left and statuFlag 6, the finally block broadcasts status 6 if a
				// network is still available.
				appContext.statuFlag = 6;
			} catch (IOException e) {
				e.printStackTrace();

				// A full disk is reported directly as 1004, without probing the network.
				if (e.getMessage() != null
						&& e.getMessage().contains("No space left on device")) {
					// 内存不足
					updateDownloadFail(1004);
					return;
				}
				exceptionHandling(connection, accessFile, inputStream, 1003);
			} catch (Exception e) {
				e.printStackTrace();
				if (!checkSpace()) {
					updateDownloadFail(1004);
					return;
				}
				exceptionHandling(connection, accessFile, inputStream, 1005);
			} catch (Throwable e) {
				e.printStackTrace();
				Log.e(TAG, "Throwable ... " + e);
				exceptionHandling(connection, accessFile, inputStream, 1005);
			} finally {

				AppLog.d(TAG, "errorCode = " + appContext.errorCode);

				// 关闭IO
				shutdownConnect(connection, accessFile, inputStream);
				// 重试下载
				if (retryCount > 0) {
					// Each retry is a nested call that reuses the updated mDoneSize, so it resumes
					// where the failed attempt stopped; success and updateDownloadFail set the
					// counter to zero, which ends the chain.
					retryCount--;
					download();
				} else {
					AppLog.d(TAG, "pause = " + downloadInfo.getDownloadStatu());
					// When paused, the flag is cleared and DownloadService is started again.
					if (downloadInfo.getDownloadStatu() == 2) {
						appContext.statuFlag = -1;
						appContext.startService(new Intent(appContext,
								DownloadService.class));
					} else {
						AppLog.d(TAG, "statuFlag = " + appContext.statuFlag);
						if (appContext.statuFlag == 6) {
							appContext.statuFlag = -1;
							if (UIUtils.isNetworkAvailable()) {
								// 网络差
								sendBroadcast(0, true, 6);
								return;
							}
						}

						AppLog.d(TAG, "realStatus = " + realStatus);
						// 若下载过程中--网络丢掉
						// 且不是下载完成 ---> 状态：无网络
						if (!UIUtils.isNetworkAvailable() && realStatus != 4) {
							// An unfinished attempt with no network is reported as status 5, the
							// same as the no-network branch at entry.
							sendBroadcast(0, true, 5);
						} else {
							sendBroadcast(0, true, realStatus);
							appContext.startService(new Intent(appContext,
									DownloadService.class));
						}
					}
				}
			}
		} else {
			appContext.errorCode = 1001;
			sendBroadcast(0, true, 5);
		}
	}

	/**
	 * Sets retryCount to zero so the finally block of download stops retrying and reports
	 * realStatus 3 with this error code.
	 */
	private void updateDownloadFail(int errorCode) {
		retryCount = 0;
		realStatus = 3;
		appContext.errorCode = errorCode;
	}

	/**
	 * Chooses the error code after an exception by requesting a fixed external URL; connection,
	 * file and stream are closed in every case.
	 */
	private void exceptionHandling(HttpURLConnection connection,
			RandomAccessFile accessFile, InputStream inputStream,
			int errorCode) {
		try {
			URL url = new URL("http://www.baidu.com");
			HttpURLConnection checkConnection = (HttpURLConnection) url.openConnection();
			checkConnection.setReadTimeout(15000);
			checkConnection.setConnectTimeout(15000);
			int responseCode = checkConnection.getResponseCode();
			checkConnection.disconnect();
			AppLog.d(TAG, "request upgrade file code = " + responseCode);

			if (responseCode == 200) {
				if (retryCount > 0) {
					return;
				} else if (mFileSize - mDoneSize <= 99) {
					// If no retries remain and at most 99 bytes are missing, the gap is filled
					// with zeros so the file reaches its full size and is treated as complete.
					int residue = (int) (mFileSize - mDoneSize);
					accessFile.write(new byte[residue], 0, residue);
					mDoneSize += residue;
					if (mFileSize - mDoneSize >= 0
							&& mFileSize - mDoneSize <= 99) {
						// 下载完成
						realStatus = 4;
					} else {
						// 下载失败
						updateDownloadFail(errorCode);
					}
				} else {
					// 下载失败
					updateDownloadFail(errorCode);
				}
			} else {
				updateDownloadFail(1001);
			}
		} catch (Exception e) {
			updateDownloadFail(1001);
			e.printStackTrace();
		} finally {
			shutdownConnect(connection, accessFile, inputStream);
		}
	}

	/**
	 * Takes the directory from the path before its last "/", so "/sdcard/x/a.zip" gives
	 * "/sdcard/x". Any exception, for example a path without "/", returns false.
	 */
	private boolean checkSpace() {
		boolean space = false;
		try {
			String filePath = mFilePath.substring(0,
					mFilePath.lastIndexOf("/"));
			StatFs statfs = new StatFs(filePath);
			// 存储块大小
			long blockSize = statfs.getBlockSize();
			// 可用块数量
			long availableBlocks = statfs.getAvailableBlocks();
			// 获得可用空间
			long avaliableSpace = availableBlocks * blockSize;
			AppLog.i(TAG, filePath + " total avaliable used space : "
					+ avaliableSpace);

			AppLog.i(TAG, "ugprade zip file size : " + mFileSize);
			if (avaliableSpace > mFileSize) {
				space = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "check avaliable space failed");
		}
		return space;
	}

	/**
	 * Exceptions while closing are ignored so that cleanup can run more than once, from both inner
	 * and outer finally blocks.
	 */
	private void shutdownConnect(HttpURLConnection connection,
			RandomAccessFile accessFile, InputStream inputStream) {
		if (connection != null) {
			connection.disconnect();
		}
		if (accessFile != null) {
			try {
				accessFile.close();
			} catch (IOException e) {

			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * 发送广播
	 * 
	 * @param speed
	 * @param downloadCompleted
	 * @param realstatu
	 */
	private void sendBroadcast(int speed, boolean downloadCompleted,
			int realstatu) {
		// Receivers filter on this action string and read the sizes, the speed, the completion
		// flag, the status and the courseware id from the extras.
		Intent intent = new Intent();
		intent.setAction("com.veldelin.simpleness.update.receiver");
		intent.putExtra("TotalSize", mFileSize);
		intent.putExtra("DoneSize", mDoneSize);
		intent.putExtra("DownSpeed", speed);
		intent.putExtra("DownloadComplete", downloadCompleted);
		intent.putExtra("RealStatus", realstatu);
		intent.putExtra("CoursewareId", coursewareId);
		appContext.sendBroadcast(intent);
	}
}
