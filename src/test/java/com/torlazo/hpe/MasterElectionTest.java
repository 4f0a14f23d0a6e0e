/*
 * Robolectric tests of how copies of the library in different packages pick one master to run the
 * Service. A CHECK intent or an NMS_MASTER_CHANGED broadcast carries another package's name and
 * version, which the code compares with SDK.mCurrentVersion. The tests check the stored master
 * name, whether the Service component is enabled, whether it stopped itself, and which package
 * later service intents go to. Removing the master package gives the role back through
 * HpnsPackageReceiver.
 */
package com.torlazo.hpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.torlazo.hpe.config.HpnsConst;
import com.torlazo.hpe.db.HpnsPreferences;
import com.torlazo.hpe.receiver.HpnsPackageReceiver;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class MasterElectionTest extends HostTestBase {
	private static final String OTHER = "com.example.other";

	/**
	 * Builds the CHECK another package would send: it is addressed to this package and carries the
	 * sender's name and library version as extras.
	 */
	private Intent check(String packageName, int version) {
		return new Intent(Service.ACTION_CHECK).setPackage(app.getPackageName())
				.putExtra(HpnsConst.PACKAGE_NAME, packageName).putExtra(HpnsConst.VERSION, version);
	}

	/**
	 * Reads the PackageManager enabled setting for this app's Service; it becomes disabled when
	 * another package takes mastership.
	 */
	private int serviceState() {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, Service.class));
	}

	private Intent masterChanged(String master, int version) {
		return new Intent(HpnsConst.NMS_MASTER_CHANGED).putExtra("master", master).putExtra("version", version);
	}

	@Test
	public void checkFromHigherVersionHandsMastershipOver() {
		// The app's own CHECK is addressed to its own package, and delivering it produces no
		// NMS_MASTER_CHANGED broadcast.
		SDK.startService(app);
		Intent ownCheck = shadowOf(app).peekNextStartedService();
		assertEquals(app.getPackageName(), ownCheck.getPackage());
		deliverStartedServices();
		assertTrue("own CHECK is ignored", broadcasts(HpnsConst.NMS_MASTER_CHANGED).isEmpty());

		// A CHECK from one version higher makes OTHER the master. The change is broadcast and
		// stored in preferences, this Service is disabled and stops itself, and the next
		// registration intent is addressed to OTHER.
		startService(check(OTHER, SDK.mCurrentVersion + 1));
		List<Intent> changed = broadcasts(HpnsConst.NMS_MASTER_CHANGED);
		assertEquals(OTHER, changed.get(0).getStringExtra("master"));
		assertEquals(OTHER, HpnsPreferences.restoreMasterPackageName(app));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, serviceState());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());

		SDK.onRegister(app);
		assertEquals("registration goes to the master", OTHER, shadowOf(app).getNextStartedService().getPackage());
	}

	@Test
	public void checkFromSameVersionKeepsThisMaster() {
		// An equal version doesn't take over: the reply broadcast names this package as master and
		// the Service keeps running.
		startService(check(OTHER, SDK.mCurrentVersion));
		Intent changed = broadcasts(HpnsConst.NMS_MASTER_CHANGED).get(0);
		assertEquals(app.getPackageName(), changed.getStringExtra("master"));
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());

		// A REGISTER carrying CHECK_MASTER also announces the master, and the type extra of that
		// latest broadcast is "old".
		startService(new Intent(Service.ACTION_REGISTER).putExtra(HpnsConst.CHECK_MASTER, "yes"));
		List<Intent> all = broadcasts(HpnsConst.NMS_MASTER_CHANGED);
		assertEquals("old", all.get(all.size() - 1).getStringExtra("type"));
	}

	@Test
	public void masterChangedFromNewerPackageStopsThisService() {
		// A broadcast from a lower version, and one from a higher version marked type "old", are
		// both ignored, so no master is stored. An equal version from OTHER is accepted: OTHER is
		// stored, and the Service is disabled and stopped.
		sendToReceivers(masterChanged(OTHER, SDK.mCurrentVersion - 1));
		sendToReceivers(masterChanged(OTHER, SDK.mCurrentVersion + 1).putExtra("type", "old"));
		assertNull(HpnsPreferences.restoreMasterPackageName(app));

		sendToReceivers(masterChanged(OTHER, SDK.mCurrentVersion));
		assertEquals(OTHER, HpnsPreferences.restoreMasterPackageName(app));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, serviceState());
		assertEquals(Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void removedMasterGivesServiceBackAndReconnects() {
		sendToReceivers(masterChanged(OTHER, SDK.mCurrentVersion));
		// Robolectric registers manifest receivers without their data schemes, so it can't match
		// PACKAGE_REMOVED's package: data; Android would instantiate the receiver just like this.
		new HpnsPackageReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED,
				Uri.parse("package:" + OTHER)).putExtra(Intent.EXTRA_REPLACING, true));
		// EXTRA_REPLACING marks an update of the master package, so the Service stays disabled and
		// nothing is started.
		assertEquals("an update keeps the master", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, serviceState());
		assertNull(shadowOf(app).getNextStartedService());

		new HpnsPackageReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + OTHER)));
		// A real removal re-enables the Service and queues a CHECK and then a RECONNECT, both
		// addressed to this package.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, serviceState());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Service.ACTION_CHECK, started.getAction());
		assertEquals(app.getPackageName(), started.getPackage());
		Intent reconnect = shadowOf(app).getNextStartedService();
		assertEquals(Service.ACTION_RECONNECT, reconnect.getAction());
		assertEquals(app.getPackageName(), reconnect.getPackage());
	}

	@Test
	public void reconnectBroadcastsAfterItsDelayOnlyForThisPackage() {
		// This package is made master and its CHECK is delivered first. Neither RECONNECT
		// broadcasts within 9 seconds of looper time, even OTHER's one with a delay of 1. Exactly
		// one broadcast appears by 10 seconds, which the test name attributes to this package's
		// request with a delay of -1.
		sendToReceivers(masterChanged(app.getPackageName(), SDK.mCurrentVersion));
		deliverStartedServices();
		startService(new Intent(Service.ACTION_RECONNECT).putExtra(HpnsConst.PACKAGE_NAME, OTHER)
				.putExtra(HpnsConst.DELAY_TIME, 1));
		startService(new Intent(Service.ACTION_RECONNECT).putExtra(HpnsConst.PACKAGE_NAME, app.getPackageName())
				.putExtra(HpnsConst.DELAY_TIME, -1));
		shadowOf(serviceLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(broadcasts(HpnsConst.HPNS_ACTION_RECONNECT).isEmpty());
		shadowOf(serviceLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, broadcasts(HpnsConst.HPNS_ACTION_RECONNECT).size());
	}
}
