/*
 * Robolectric tests of the HTTP posts the library sends to a local CollectionServer and of how
 * their replies are handled. They cover app info that is posted until the server returns an index,
 * daily statistics with message counts, retries of unanswered posts, network error reports, and
 * saving the device log. Before each test the three post URLs are pointed at the server. The posts
 * run on their own threads, so awaitReplies waits for ACTION_POST_RESPONSE broadcasts while idling
 * the main looper.
 */
package com.torlazo.hpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.torlazo.hpe.db.HpnsPreferences;
import com.torlazo.hpe.jni.HpnsPlatformAdapter;
import com.torlazo.hpe.receiver.HpnsPostRspReceiver;
import com.torlazo.hpe.statistics.HpnsStatisticsInfo;
import com.torlazo.hpe.util.HpnsHttpPostThread;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;

/** The posts to the collection server and what their replies do. */
public class ReportsTest extends HostTestBase {
	private CollectionServer server;

	@Before
	public void startServer() throws Exception {
		server = new CollectionServer();
		Service.URL_APP_INFO = server.url("/postsdkinfo.php");
		HpnsStatisticsInfo.STATISTIC_INFO_POST_URL = server.url("/index.php");
		HpnsStatisticsInfo.STATISTIC_NET_ERROR_INFO_POST_URL = server.url("/net_error.php");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Waits until count posts have been answered and their replies handled. */
	private void awaitReplies(int count) throws InterruptedException {
		// Polls up to 500 times at 10 ms, then waits 200 ms more and idles again, so a reply that
		// arrives too late still breaks the exact-count check.
		for (int i = 0; i < 500 && broadcasts(HpnsHttpPostThread.ACTION_POST_RESPONSE).size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, broadcasts(HpnsHttpPostThread.ACTION_POST_RESPONSE).size());
	}

	@Test
	public void appInfoIsPostedUntilTheServerGivesItAnIndex() throws Exception {
		// An "error" reply stores no app-info index, while "success, index:7" stores "7" for app
		// 1001. After that, a third registration sends no further post.
		server.reply = "error";
		SDK.onRegister(app);
		deliverStartedServices();
		awaitReplies(1);
		String post = server.posts.get(0);
		assertTrue(post, post.startsWith("/postsdkinfo.php OS=android " + android.os.Build.VERSION.RELEASE));
		assertTrue(post, post.contains("&appId=1001&pkgname=com.torlazo.hpe"));
		// In the decoded body, imei and imsi appear as bare keys with no value.
		assertTrue(post, post.contains("&model=" + android.os.Build.MODEL + "&imei&imsi&"));
		assertNull(HpnsPreferences.restoreAppInfoIndex(app, 1001));

		server.reply = "success, index:7";
		SDK.onRegister(app);
		deliverStartedServices();
		awaitReplies(2);
		assertEquals("7", HpnsPreferences.restoreAppInfoIndex(app, 1001));

		SDK.onRegister(app);
		deliverStartedServices();
		assertEquals(2, server.posts.size());
	}

	@Test
	public void messagesAreCountedOnlyWithStorageMounted() throws Exception {
		// The first count happens with storage unmounted and the second with a plain file named
		// hpns in the way of the folder, so neither is kept. Only the three counts made after the
		// engine starts appear, as 1001_null_2;2002_null_1;.
		SDK.appReceiveOneMsg(app, "1001");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "hpns");
		assertTrue("the database can't be opened", folder.createNewFile());
		SDK.appReceiveOneMsg(app, "1001");
		assertTrue(folder.delete());
		startEngine();
		SDK.appReceiveOneMsg(app, "1001");
		SDK.appReceiveOneMsg(app, "1001");
		SDK.appReceiveOneMsg(app, "2002");
		// networkChangeTime is set directly so the post shows NetChangeTime 3. Idling the service
		// looper for 10 seconds lets the statistics post go out.
		HpnsStatisticsInfo.networkChangeTime = 3;

		shadowOf(serviceLooper()).idleFor(Duration.ofSeconds(10));
		awaitReplies(1);
		String post = server.posts.get(0);
		assertTrue(post, post.startsWith("/index.php dailyInfo={\"NetChangeTime\":3,\"FirstRegTime\":\""));
		assertTrue(post, post.contains("\"MasterPkgName\":\"com.torlazo.hpe\"}&publicInfo={"));
		assertTrue(post, post.contains("&msgCountInfo={\"msgCount\":\"1001_null_2;2002_null_1;\"}"));

		// The first post got the default OK reply, so the next post's msgCount is empty.
		HpnsStatisticsInfo.hpnsPostStatisticInfo();
		awaitReplies(2);
		assertTrue("an OK reply cleared the counts", server.posts.get(1).contains("{\"msgCount\":\"\"}"));
	}

	@Test
	public void statisticsTimerPostsAndUnansweredPostsAreRetriedTwice() throws Exception {
		startEngine();
		server.reply = "busy";
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The first scheduled alarm is the statistics timer HPNS.12. Firing it posts and schedules
		// it again 86400 s later, which is one day in ms after multiplying by 1000.
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals("HPNS.12", shadowOf(alarm.operation).getSavedIntent().getAction());
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 86400 * 1000L, next.triggerAtTime);

		// Under "busy" the post is retried twice, three posts in all, and postStatisticsTime reads
		// 2. With OK, the rescheduled alarm adds exactly one more post.
		awaitReplies(3);
		assertEquals(3, server.posts.size());
		assertEquals(2, HpnsPostRspReceiver.postStatisticsTime);

		server.reply = "OK";
		next.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		awaitReplies(4);
		assertEquals("the rescheduled timer posts once", 4, server.posts.size());
	}

	@Test
	public void netErrorsAreReportedUntilAcknowledged() throws Exception {
		startEngine();
		// Resolving an invalid host posts net error type 1, and the OK reply resets NetErrorType
		// to 0. Under "busy", type 5 is sent three times, the original and two retries, as posts
		// two to four, and NetErrorType still ends at 0.
		HpnsPlatformAdapter.getIpViaDNS("push.invalid");
		awaitReplies(1);
		assertTrue(server.posts.get(0), server.posts.get(0).startsWith("/net_error.php publicInfo={"));
		assertTrue(server.posts.get(0).endsWith("&netErrorType={\"errorType\":1}"));
		assertEquals(0, HpnsStatisticsInfo.NetErrorType);

		server.reply = "busy";
		HpnsPlatformAdapter.postNetError(5);
		awaitReplies(4);
		assertTrue(server.posts.get(3).endsWith("&netErrorType={\"errorType\":5}"));
		assertEquals(0, HpnsStatisticsInfo.NetErrorType);
	}

	@Test
	public void exceptionLogSavesTheDeviceLogCutAt1MiB() throws Exception {
		startEngine();
		// A marker line and then 1100 lines of 1000 characters, over 1,100,000 in all, go to the
		// device log. NmsExceptionLog saves it on another thread to hpns/SysLog/hpnsSysLog.txt
		// under the data directory. The file is cut at exactly 1 MiB, 1048576 bytes, and still
		// holds the marker written first.
		Log.e("ReportsTest", "marker before the crash");
		char[] filler = new char[1000];
		java.util.Arrays.fill(filler, 'x');
		for (int i = 0; i < 1100; i++) {
			Log.i("ReportsTest", new String(filler));
		}
		HpnsPlatformAdapter.NmsExceptionLog();
		File saved = new File(app.getApplicationInfo().dataDir, "hpns/SysLog/hpnsSysLog.txt");
		for (int i = 0; i < 500 && saved.length() < 1024 * 1024; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(100);
		assertEquals(1024 * 1024, saved.length());
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
				.contains("marker before the crash"));
	}
}
