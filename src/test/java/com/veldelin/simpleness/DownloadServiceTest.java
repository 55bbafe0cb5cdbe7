/*
 * Tests DownloadService and the Downloader it drives, with account 1001 logged in at school 1
 * before each test. Files land in the app's download folder. @Before gives that folder 1000
 * available blocks, so the free-space check passes until ShadowStatFs.reset removes them. Statuses
 * are read from the last broadcast: a finished download ends in 4, a download without network in
 * 5, a bad URL or no space in 3, and logging out or switching school in 6.
 */
package com.veldelin.simpleness;

import android.content.Intent;

import com.veldelin.simpleness.app.AppContext;
import com.veldelin.simpleness.download.DownloadDao;
import com.veldelin.simpleness.download.Downloader;
import com.veldelin.simpleness.entity.DownloadItem;
import com.veldelin.simpleness.entity.DownloadTask;
import com.veldelin.simpleness.entity.UserInfo;
import com.veldelin.simpleness.service.DownloadService;
import com.veldelin.simpleness.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	AppContext app;
	UserInfo user = new UserInfo();
	File dir;

	@Before
	public void loggedIn() {
		Device.network(true);
		app = Device.app();
		user.accountid = 1001;
		app.userInfo = user;
		SpUtils.getInstance(app).put("netschoolId", "1");
		dir = new File(app.getFilesDir(), "download");
		ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
	}

	DownloadItem item(int id, String file, long total, long done, boolean encrypted) {
		// Each item saves to <download dir>/<id>.bin and fetches the named file from the
		// courseware path.
		return new DownloadItem(id, 7, 1001, 1, file, "http://www.netschool.example/courseware/" + file,
				dir + "/" + id + ".bin", total, done, 0, encrypted);
	}

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}

	Intent last() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Throws when nothing has been broadcast yet, so callers only use it after a run or a
		// start.
		return sent.get(sent.size() - 1);
	}

	/** Downloader on this thread; the RealStatus of its closing broadcast */
	int run(String url, DownloadItem item) {
		Downloader.getInstance().updateDownloadParam(app, url, item);
		// Downloader runs on the test thread, so its closing broadcast is already recorded; -1
		// means that broadcast carried no RealStatus.
		return last().getIntExtra("RealStatus", -1);
	}

	void start(Intent intent) {
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void serviceDownloadsTheFirstQueuedCoursewareEncrypted() throws Exception {
		ArrayList<DownloadTask> courses = new ArrayList<>(Arrays.asList(new DownloadTask(7, "课程", 1001, 1)));
		ArrayList<DownloadItem> items = new ArrayList<>(Arrays.asList(item(11, "c1.bin", 204800, 0, false),
				item(12, "c2.bin", 65536, 0, false)));
		start(new Intent().putExtra("courselist", courses).putExtra("coursewarelist", items));
		DownloadDao dao = new DownloadDao(app);
		// The wait ends once one item reaches status 4 and the service has asked to start again
		// for the next item.
		Device.waitUntil(() -> dao.hasCoursewareInStatus("1001", "1", "4") == 1 && shadowOf(app).peekNextStartedService() != null);
		DownloadItem done = dao.getCourseware("1001", "1", "4");
		assertEquals(11, done.getCoursewareId());
		assertEquals(204800, done.getDoneSize());
		assertEquals(1, dao.hasCoursewareInStatus("1001", "1", "0"));
		byte[] c1 = read("stubs/data/courseware/c1.bin");
		for (int i = 0; i < c1.length; i++) {
			// Item 11 was queued unencrypted, yet the file on disk is the served bytes XORed with
			// its id, 11; a 0x00 byte becomes 0x0B.
			c1[i] ^= 11;
		}
		assertArrayEquals(c1, read(done.getFilePath()));
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void resumesFromDoneSizeAndLeavesAnEncryptedOneAsServed() throws Exception {
		byte[] c1 = read("stubs/data/courseware/c1.bin");
		DownloadItem item = item(31, "c1.bin", 204800, 100000, true);
		dir.mkdirs();
		// The first 100000 bytes are already on disk, matching doneSize, so the download resumes
		// from there.
		Files.write(Paths.get(item.getFilePath()), Arrays.copyOf(c1, 100000));
		assertEquals(4, run(item.getDownloadUrl(), item));
		// An item already marked encrypted is not XORed: the whole file, old prefix and new tail,
		// equals the served bytes.
		assertArrayEquals(c1, read(item.getFilePath()));
	}

	@Test
	public void pauseStopsTheDownloadAndAsksTheServiceForTheNext() throws Exception {
		DownloadItem item = item(21, "c1.bin", 204800, 0, false);
		Device.network(false);
		// With no network the first run ends in status 5 before the file is complete.
		assertEquals(5, run(item.getDownloadUrl(), item));
		Downloader.getInstance().pauseDownload(21);
		Device.network(true);
		int sent = shadowOf(app).getBroadcastIntents().size();
		// After pauseDownload(21), this run sends no broadcast and leaves the file short, and the
		// service is started for the next item instead.
		Downloader.getInstance().updateDownloadParam(app, item.getDownloadUrl(), item);
		assertTrue(new File(item.getFilePath()).length() < 204800);
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	/** A 100-byte courseware whose server sends its last 50 bytes once the first ones are in the file. */
	@Test
	public void aTailThatArrivesLaterIsWrittenAsServed() throws Exception {
		byte[] c2 = Arrays.copyOf(read("stubs/data/courseware/c2.bin"), 100);
		DownloadItem item = item(61, "c2.bin", 100, 0, true);
		File file = new File(item.getFilePath());
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/", ex -> {
			// The declared length is 100, while only the first half is written now.
			ex.sendResponseHeaders(200, 100);
			ex.getResponseBody().write(c2, 0, 50);
			ex.getResponseBody().flush();
			// Waits up to 1000 × 20 ms, about 20 s, for the downloader to write the first half
			// before sending the tail.
			for (int i = 0; i < 1000 && file.length() == 0; i++) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
			ex.getResponseBody().write(c2, 50, 50);
			ex.close();
		});
		server.start();
		try {
			// Status 4 and the exact 100 bytes show that the late tail was also written unchanged.
			assertEquals(4, run("http://www.netschool.example:" + server.getAddress().getPort() + "/c2.bin", item));
		} finally {
			server.stop(0);
		}
		assertArrayEquals(c2, read(item.getFilePath()));
	}

	@Test
	public void downloaderFailsWithoutNetworkUrlOrSpace() throws Exception {
		DownloadItem item = item(41, "c2.bin", 65536, 0, false);
		Device.network(false);
		assertEquals(5, run(item.getDownloadUrl(), item));
		assertEquals(1001, app.errorCode);
		Device.network(true);
		assertEquals(3, run("", item));
		assertEquals(1002, app.errorCode);
		ShadowStatFs.reset();
		// After reset the folder reports no space, so the run fails with 1004 and no file is
		// created.
		assertEquals(3, run(item.getDownloadUrl(), item));
		assertEquals(1004, app.errorCode);
		assertFalse(new File(item.getFilePath()).exists());
	}

	@Test
	public void serviceReportsStoppedWhenLoggedOutOrSwitchingSchool() {
		ArrayList<DownloadItem> items = new ArrayList<>(Arrays.asList(item(51, "c2.bin", 65536, 0, false)));
		app.userInfo = null;
		start(new Intent().putExtra("coursewarelist", items));
		// Logged out, the service only reports status 6 and starts nothing.
		assertEquals(6, app.statuFlag);
		assertEquals("com.veldelin.simpleness.update.ui.receiver", last().getAction());
		assertEquals(6, last().getIntExtra("RealStatus", -1));
		assertNull(shadowOf(app).getNextStartedService());
		app.userInfo = user;
		start(new Intent().putExtra("SwitchNetSchool", true).putExtra("coursewarelist", items));
		assertEquals("com.veldelin.simpleness.update.ui.receiver", last().getAction());
		assertEquals(6, last().getIntExtra("RealStatus", -1));
		// Switching school also reports status 6 but starts the service again, and no item of
		// account 1001 at school 1 stays queued.
		assertNotNull(shadowOf(app).getNextStartedService());
		assertEquals(0, new DownloadDao(app).hasCoursewareInStatus("1001", "1", "0"));
	}
}
