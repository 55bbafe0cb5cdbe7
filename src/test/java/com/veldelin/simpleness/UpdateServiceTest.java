package com.veldelin.simpleness;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.veldelin.simpleness.activity.LoginActivity;
import com.veldelin.simpleness.activity.MainActivity;
import com.veldelin.simpleness.activity.R;
import com.veldelin.simpleness.service.INotificationService;
import com.veldelin.simpleness.service.NotificationService;
import com.veldelin.simpleness.service.UpdateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check, the update download and the process watch: the services MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
	private Intent update, watch;
	private ServiceController<?> service;

	private void startMain() {
		Robolectric.buildActivity(MainActivity.class).setup();
		update = shadowOf(Device.app()).getNextStartedService();
		watch = shadowOf(Device.app()).getNextStartedService();
	}

	private ServiceController<UpdateService> check(Intent intent) {
		ServiceController<UpdateService> c = Robolectric.buildService(UpdateService.class, intent);
		service = c;
		return c.create().startCommand(0, 1);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@After
	public void end() {
		stubs.NetSchoolServer.start();
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void newVersionDialogStartsADownloadTheSignatureCheckRefuses() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		startMain();
		ServiceController<UpdateService> c = check(update);
		Device.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("检查到新版本！最新版本是V 1.1\n更新内容：\n1.修复已知问题\n2.优化课件下载", text(dialog, R.id.dialog_text));
		assertEquals("以后再说", text(dialog, R.id.dialog_cancel));
		assertEquals("马上升级", text(dialog, R.id.dialog_ok));
		dialog.findViewById(R.id.dialog_ok).performClick();
		assertFalse(dialog.isShowing());
		Intent download = shadowOf(Device.app()).getNextStartedService();
		assertEquals("Update", download.getStringExtra("serviceType"));
		assertEquals("netschool.apk", download.getStringExtra("apkName"));
		// a running service gets the next start itself: the same instance, which holds updateFile
		c.withIntent(download).startCommand(0, 2);
		NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("开始下载", shadowOf(nm).getNotification(0).tickerText);
		Device.waitUntil(() -> "下载失败！".equals(String.valueOf(shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
		File dir = new File(Environment.getExternalStorageDirectory(), UpdateService.Global.downloadDir);
		assertTrue(dir.isDirectory());
		assertFalse(new File(dir, "netschool.apk").exists());
	}

	@Test
	public void fromSettingsTellsSameVersionAndFailure() throws Exception {
		startMain();
		shadowOf(Device.app().getPackageManager()).getInternalMutablePackageInfo(Device.app().getPackageName()).versionCode = 2;
		check(update.putExtra("isfromSetting", true));
		Device.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("当前已经是最新版本!", ShadowToast.getTextOfLatestToast());
		service.destroy();
		stubs.NetSchoolServer.stop();
		ShadowToast.reset();
		check(update);
		Device.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("检查失败", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void watchStartOpensTheLaunchScreen() throws Exception {
		startMain();
		assertEquals(NotificationService.class.getName(), watch.getComponent().getClassName());
		ServiceController<NotificationService> c = Robolectric.buildService(NotificationService.class, watch).create();
		service = c;
		INotificationService.Stub.asInterface(c.get().onBind(watch)).start();
		Intent launch = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
	}
}
