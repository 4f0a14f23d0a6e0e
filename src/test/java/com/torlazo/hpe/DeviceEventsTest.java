/*
 * Robolectric tests that drive the library through the broadcasts a device sends: boot, unlock,
 * connectivity changes, media mounts, alarm timers, and also a missing metadata bundle and an
 * uncaught exception. A test usually brings the engine up with startEngine and delivers intents
 * with sendToReceivers, which idles the main looper so receivers run. It then checks the engine
 * adapter's status, started services, alarms, wake locks, log files or log output.
 */
package com.torlazo.hpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;

import com.torlazo.hpe.jni.HpnsPlatformAdapter;
import com.torlazo.hpe.receiver.HpnsNetworkStateReceiver;
import com.torlazo.hpe.statistics.HpnsStatisticsInfo;
import com.torlazo.hpe.util.HpnsRecordRegInfo;
import com.torlazo.hpe.util.HpnsTimer;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

public class DeviceEventsTest extends HostTestBase {

	@Test
	public void bootStartsServiceAndUnlockRefreshesTheEngine() {
		// With no engine running, both boot and unlock only start the Service with ACTION_CHECK;
		// each assertion takes the next intent off the shadow's started-service queue.
		sendToReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(Service.ACTION_CHECK, shadowOf(app).getNextStartedService().getAction());
		sendToReceivers(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals("no engine: start it", Service.ACTION_CHECK, shadowOf(app).getNextStartedService().getAction());

		// Once the engine is up, unlock hands the current network to the engine instead of
		// starting the service. Wifi gives (1 << 16) | 20 and no network gives (2 << 16) | 20, and
		// the final null shows that no start was queued.
		startEngine();
		setNetwork(ConnectivityManager.TYPE_WIFI);
		sendToReceivers(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals((1 << 16) | 20, Service.mEngineAdapter.nmsGetStatus());
		setNetwork(null);
		sendToReceivers(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals((2 << 16) | 20, Service.mEngineAdapter.nmsGetStatus());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void networkChangeReachesTheEngineOncePerStateIn3Seconds() throws Exception {
		// The receiver's static flags and the change counter are set explicitly, because the
		// sandbox keeps statics from earlier tests and the result depends on them.
		startEngine();
		HpnsNetworkStateReceiver.isNetActive = true;
		HpnsNetworkStateReceiver.isNetClose = true;
		HpnsStatisticsInfo.networkChangeTime = 0;
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

		setNetwork(ConnectivityManager.TYPE_WIFI);
		sendToReceivers(change);
		assertEquals(65537, Service.mEngineAdapter.nmsGetStatus());
		// Wifi then mobile are both connected, so the second change within 3 seconds leaves the
		// status at 65537, which is (1 << 16) | 1. Losing the network is a different state and
		// gives 131074, or (2 << 16) | 2. Two changes were forwarded, so networkChangeTime is 2.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		sendToReceivers(change);
		assertEquals("same state within 3 s is dropped", 65537, Service.mEngineAdapter.nmsGetStatus());
		setNetwork(null);
		sendToReceivers(change);
		assertEquals(131074, Service.mEngineAdapter.nmsGetStatus());
		assertEquals(2, HpnsStatisticsInfo.networkChangeTime);

		// Sleeping past the 3-second window lets a connected state through again: 65538 is (1 <<
		// 16) | 2 and the counter reaches 3. This makes the test take more than 3 seconds of real
		// time.
		Thread.sleep(3300);
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		sendToReceivers(change);
		assertEquals(65538, Service.mEngineAdapter.nmsGetStatus());
		assertEquals(3, HpnsStatisticsInfo.networkChangeTime);
	}

	@Test
	public void networkSummaryOnADeviceWithoutMobileRadio() {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertTrue(HpnsNetworkStateReceiver.displayNetworkInfo(app).contains("network type: wifi"));
	}

	/**
	 * Returns the scheduled alarm whose PendingIntent carries the given action, or null if there
	 * is none. In this test the heart-beat timer's alarm carries HPNS.3.
	 */
	private ScheduledAlarm alarmFor(String action) {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void engineTimerWakesTheEngineOnce() throws Exception {
		startEngine();
		int heartBeat = HpnsTimer.HPNS_TIMERID_HEART_BEAT;
		long now = SystemClock.elapsedRealtime();
		// nmsSetTimer takes seconds: 30 becomes an elapsed-realtime wakeup alarm 30000 ms after
		// now. Setting the same timer again while it is pending reports HPNS_TIMER_RESULT_EXIST.
		HpnsPlatformAdapter.nmsSetTimer(heartBeat, 30);
		ScheduledAlarm alarm = alarmFor("HPNS.3");
		assertEquals(now + 30000, alarm.triggerAtTime);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(HpnsTimer.HPNS_TIMER_RESULT_EXIST, HpnsTimer.setTimer(heartBeat, 30));

		// A plain broadcast of the same action, even one aimed at this package, takes no wake
		// lock. Only the alarm's own PendingIntent carries the token the receiver checks.
		sendToReceivers(new Intent("HPNS.3").setPackage(app.getPackageName()));
		assertNull("a broadcast without the token is refused", ShadowPowerManager.getLatestWakeLock());

		// Firing the real PendingIntent and idling the main looper runs the receiver, which holds
		// a wake lock. nmsReleaseWeakupLock and nmsGetWeakupLock with the same number 3 release
		// and then retake that same lock.
		alarm.operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		HpnsPlatformAdapter.nmsReleaseWeakupLock(3);
		assertFalse(lock.isHeld());
		HpnsPlatformAdapter.nmsGetWeakupLock(3);
		assertTrue(lock.isHeld());

		// Once the alarm has fired, setting the timer again returns OK instead of EXIST. Killing
		// it removes its alarm, and an id equal to HPNS_TIMERID_ALL_MAX is refused with ERROR.
		assertEquals(HpnsTimer.HPNS_TIMER_RESULT_OK, HpnsTimer.setTimer(heartBeat, 30));
		HpnsPlatformAdapter.nmsKillTimer(heartBeat);
		assertNull(alarmFor("HPNS.3"));
		assertEquals(HpnsTimer.HPNS_TIMER_RESULT_ERROR, HpnsTimer.setTimer(HpnsTimer.HPNS_TIMERID_ALL_MAX, 30));
	}

	@Test
	public void registrationLogRollsOverAndFollowsTheMedia() {
		// With no external storage mounted, the registration log lives under the app's data dir.
		// After MEDIA_MOUNTED, the media receiver reopens it under external storage and the file
		// exists there.
		startEngine();
		assertTrue(HpnsRecordRegInfo.file.getPath().startsWith(app.getApplicationInfo().dataDir));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File external = Environment.getExternalStorageDirectory();
		sendToReceivers(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(external)));
		File log = HpnsRecordRegInfo.file;
		assertTrue(log.getPath().startsWith(external.getPath()));
		assertTrue(log.exists());

		// Entries are written until hesineRegInfoBak.txt appears, capped at 1000 writes so that a
		// rollover which never happens fails the test instead of looping. After rollover the
		// backup is at least HPNS_LOG_MAX_FILE_SIZE long and the current file is empty.
		File backup = new File(log.getParentFile(), "hesineRegInfoBak.txt");
		for (int i = 0; i < 1000 && !backup.exists(); i++) {
			HpnsRecordRegInfo.saveRegInfoToFile(app.getPackageName(), 1001, "regid" + i, 0);
		}
		assertTrue(backup.length() >= HpnsRecordRegInfo.HPNS_LOG_MAX_FILE_SIZE);
		assertEquals(0, HpnsRecordRegInfo.file.length());

		// Marking storage as removed and sending UNMOUNTED moves the log back under the data
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		sendToReceivers(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(external)));
		assertTrue(HpnsRecordRegInfo.file.getPath().startsWith(app.getApplicationInfo().dataDir));
	}

	@Test
	public void serviceStartsWhenTheAppHasNoMetaData() {
		// The whole metadata bundle is set to null, not just one key removed; starting must still
		// create the engine adapter.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = null;
		startEngine();
		assertNotNull(Service.mEngineAdapter);
	}

	@Test
	public void uncaughtExceptionIsLoggedWithTheEngineAndEndsTheProcess() throws Exception {
		// An exception that escapes a plain thread after the engine starts must be logged under
		// Service.TAG, together with the channel id, the HPNS version and the exception text, and
		// must kill this process. ShadowProcess only records the kill, which lets the test go on.
		startEngine();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("boom");
			}
		});
		thread.start();
		thread.join();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// All three pieces must be in the same log entry; one matching entry is enough.
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Service.TAG)) {
			logged |= item.msg.contains("ChannelId is 1") && item.msg.contains("HPNS Version is 1.0")
					&& item.msg.contains("boom");
		}
		assertTrue(logged);
	}
}
