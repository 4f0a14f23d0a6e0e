/*
 * Robolectric tests of registration, unregistration, message delivery and server changes, going
 * through SDK calls, the Service and the engine. register calls SDK.onRegister, delivers the
 * queued service intents and returns REG_ID from the latest registration broadcast. regLog reads
 * the file that HpnsRecordRegInfo writes. The tests check result codes, which package owns an app
 * id, that a push reaches only its registered app, and that new server settings reach the engine.
 */
package com.torlazo.hpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.torlazo.hpe.config.HpnsConst;
import com.torlazo.hpe.db.HpnsPreferences;
import com.torlazo.hpe.jni.HpnsPlatformAdapter;
import com.torlazo.hpe.struct.SHpnsRegInfo;
import com.torlazo.hpe.util.HpnsRecordRegInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class PushJobsTest extends HostTestBase {
	private static final int APP_ID = 1001;

	private String register() {
		SDK.onRegister(app);
		deliverStartedServices();
		List<Intent> results = broadcasts(HpnsConst.HPNS_ACTION_REGISTRATION);
		return results.get(results.size() - 1).getStringExtra(HpnsConst.REG_ID);
	}

	private String regLog() throws Exception {
		return new String(Files.readAllBytes(HpnsRecordRegInfo.file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void registerAnswersWithIdLogsItAndAgainFromTheEngine() throws Exception {
		// The first registration gets a non-empty id with result code 0 and adds an entry of the
		// form appId:1001, a tab, then regId and the id to the log.
		String regId = register();
		Intent result = broadcasts(HpnsConst.HPNS_ACTION_REGISTRATION).get(0);
		assertFalse(TextUtils.isEmpty(regId));
		assertEquals(0, result.getIntExtra(HpnsConst.RESULT_CODE, -1));
		assertTrue(regLog().contains("appId:" + APP_ID + "\t regId:" + regId));

		// Registering again returns the same id and a second broadcast, but the log doesn't
		// change, because the repeat is answered from the id that already exists.
		String logBefore = regLog();
		assertEquals(regId, register());
		assertEquals(2, broadcasts(HpnsConst.HPNS_ACTION_REGISTRATION).size());
		assertEquals("the second answer comes from nmsQueryRegIdViaAppId", logBefore, regLog());
	}

	@Test
	public void registerWithoutAccountIdStartsNothing() {
		// Without HPNS_ACCOUNT_ID in the app's metadata, onRegister queues no service intent at
		// all.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.remove("HPNS_ACCOUNT_ID");
		SDK.onRegister(app);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void anotherPackageCannotTakeARegisteredAppId() {
		register();
		// A REGISTER from another package for an APP_ID already owned leaves the owner as it was
		// and adds no registration broadcast.
		startService(new Intent(Service.ACTION_REGISTER).putExtra(HpnsConst.PACKAGE_NAME, "com.example.other")
				.putExtra(HpnsConst.APP_ID, APP_ID).putExtra(HpnsConst.ACCOUNT_ID, "demo_account"));
		assertEquals(app.getPackageName(), HpnsPreferences.restoreAppPackageName(app, APP_ID));
		assertEquals(1, broadcasts(HpnsConst.HPNS_ACTION_REGISTRATION).size());
	}

	@Test
	public void unregisterAnswersUnregister() {
		register();
		SDK.onRegister(app);
		// The second register intent is taken off the queue with getNext and never delivered. The
		// unregister intent is only peeked, so deliverStartedServices still runs it, and exactly
		// one unregistration with code 0 results. Both intents carry an immutable APP
		// PendingIntent.
		assertTrue("the master can't fill it in",
				((PendingIntent) shadowOf(app).getNextStartedService().getParcelableExtra(HpnsConst.APP)).isImmutable());
		SDK.onUnregister(app);
		assertTrue("the master can't fill it in",
				((PendingIntent) shadowOf(app).peekNextStartedService().getParcelableExtra(HpnsConst.APP)).isImmutable());
		deliverStartedServices();
		List<Intent> results = broadcasts(HpnsConst.HPNS_ACTION_UNREGISTRATION);
		assertEquals(1, results.size());
		assertEquals(0, results.get(0).getIntExtra(HpnsConst.RESULT_CODE, -1));
	}

	@Test
	public void pushMessageReachesOnlyTheRegisteredApp() {
		register();
		// Even with OLD_RICHPUSH_APP_ID mapped to this package its message is not broadcast, and
		// unowned id 2002 isn't either, so only "hello" arrives. idle runs the loopers that the
		// deliveries are posted to.
		HpnsPreferences.storeAppPackageName(app, Service.OLD_RICHPUSH_APP_ID, app.getPackageName());
		HpnsPlatformAdapter.ProcessNotification(new SHpnsRegInfo(2, APP_ID, null, 0, "hello"));
		HpnsPlatformAdapter.ProcessNotification(new SHpnsRegInfo(2, 2002, null, 0, "nobody's"));
		HpnsPlatformAdapter.ProcessNotification(
				new SHpnsRegInfo(2, Service.OLD_RICHPUSH_APP_ID, null, 0, "rich"));
		idle();
		List<Intent> messages = broadcasts(HpnsConst.HPNS_ACTION_RECEIVE);
		assertEquals(1, messages.size());
		assertEquals("hello", messages.get(0).getStringExtra("message"));
	}

	@Test
	public void serverChangeReachesTheEngineAndChangesTheId() throws Exception {
		String regId = register();
		SDK.setServiceIp(app, "", "127.0.0.2", 8000, 4, 9000);
		idle();
		assertEquals(0x7f000002, Service.mEngineAdapter.nmsGetServerIP());
		assertEquals(9000, Service.mEngineAdapter.nmsGetServerPort());
		List<Intent> changed = broadcasts(HpnsConst.HPNS_ACTION_REGID_CHANGED);
		assertEquals(1, changed.size());
		assertNotEquals(regId, changed.get(0).getStringExtra(HpnsConst.REG_ID));

		// With a host name and an empty IP, the address arrives later, so the test polls up to 100
		// times at 50 ms for localhost to show up as 0x7f000001.
		SDK.setServiceIp(app, "localhost", "", 8000, 4, 9001);
		for (int i = 0; i < 100 && Service.mEngineAdapter.nmsGetServerIP() != 0x7f000001; i++) {
			Thread.sleep(50);
		}
		assertEquals(0x7f000001, Service.mEngineAdapter.nmsGetServerIP());
	}
}
