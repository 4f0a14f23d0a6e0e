/*
 * Decides whether this app's own Service should run, based on two broadcasts about which installed
 * package is the "master". A master-changed broadcast naming this app only triggers a reconnect. A
 * master-changed broadcast naming another package makes this app yield if that package's version
 * is at least the current one: it stores the new master name, then disables and stops the local
 * Service. When the stored master package is uninstalled (not merely replaced), this app stores
 * itself as master, re-enables and starts its Service, then asks for a reconnect. Both reconnect
 * paths go through reConnectIntent, which starts a RECONNECT intent addressed to this app's own
 * package.
 */
package com.torlazo.hpe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.torlazo.hpe.SDK;
import com.torlazo.hpe.Service;
import com.torlazo.hpe.db.HpnsPreferences;
import com.torlazo.hpe.util.HpnsCommon;
import com.torlazo.hpe.util.HpnsLog;

public class HpnsPackageReceiver extends BroadcastReceiver {
	public static final String TAG = "HpnsPackageReceiver";

	/**
	 * Extras read with this action are "type", "master" and "version".
	 */
	public static final String ACTION_MASTER_CHANGED = "com.hpns.android.intent.MASTERCHANGED";
	private static final String ACTION_PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null) {
			HpnsLog.error(TAG, "onReceive | context is null!");
			return;
		}

		if ((intent == null) || (intent.getAction() == null)) {
			HpnsLog.error(TAG, "onReceive | intent/action is null!");
			return;
		}

		String action = intent.getAction();
		HpnsLog.trace(TAG, context, "onReceive | action: " + action);

		if (ACTION_MASTER_CHANGED.equals(action)) {
			String type = intent.getStringExtra("type");
			// A "type" of "old" is dropped; any other value, including a missing extra, goes on to
			// doChangedMasterService.
			if("old".equals(type)) {
				//do nothing
			} else {
				doChangedMasterService(context, intent);
			}
		} else if (ACTION_PACKAGE_REMOVED.equals(action)) {
			doPackageRemovedService(context, intent);
		} else {
			HpnsLog.error(TAG, "onReceive | action is UNKNOWN!");
		}
	}

	private void doPackageRemovedService(Context context, Intent intent) {

		// The removed package name is the data URI's scheme-specific part, e.g.
		// "package:com.example.app" gives "com.example.app"; without it there is nothing to
		// compare.
		if ((intent.getData() == null)
				|| (intent.getData().getSchemeSpecificPart() == null)) {
			return;
		}

		// the package is being updated, not removed
		if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			return;
		}

		String currentPackageName = context.getPackageName();
		String masterPackageName = HpnsPreferences
				.restoreMasterPackageName(context);

		String removePackagename = intent.getData().getSchemeSpecificPart();

		// Our own package is checked first, so if the stored master is this app and this app is
		// removed, the code only logs.
		if (removePackagename.equals(currentPackageName)) {
			HpnsLog.trace(TAG, context, "currentPackageName is removed.");
		} else if (removePackagename.equals(masterPackageName)) {
			HpnsLog.trace(TAG, context, "masterPackageName is removed.");
			// The order is: store this app as master, enable the Service component, start it, and
			// then request a reconnect.
			HpnsPreferences.storeMasterPackageName(context, currentPackageName);
			Service.enableService(context);
			SDK.startService(context);
			this.reConnectIntent(context);
		} else {
			HpnsLog.trace(TAG, context, "otherPackageName is removed.");
		}
	}

	private void doChangedMasterService(Context context, Intent intent) {
		if ((context == null) || (intent == null)) {
			HpnsLog.error(TAG, context,
					"doChangedMasterService | param is error!");
			return;
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			HpnsLog.error(TAG, context,
					"doChangedMasterService | bundle is null!");
			return;
		}

		String masterPackageName = bundle.getString("master");
		if (TextUtils.isEmpty(masterPackageName)) {
			HpnsLog.error(TAG, context,
					"doChangedMasterService | masterPackageName is empty");
			return;
		}

		String currentPackageName = context.getPackageName();
		if (TextUtils.isEmpty(currentPackageName)) {
			HpnsLog.error(TAG, context,
					"doChangedMasterService | currentPackageName is empty");
			return;
		}

		// Bundle.getInt returns 0 when "version" is absent, so a missing version is rejected along
		// with negative ones.
		int masterPackageVersion = bundle.getInt("version");
		if (masterPackageVersion <= 0) {
			HpnsLog.error(TAG, context,
					"doChangedMasterService | masterPackageVersion <= 0");
			return;
		}

		// When this app is named master, its Service stays as it is and only a reconnect is
		// requested.
		if (currentPackageName.equals(masterPackageName)) {
			HpnsLog.error(TAG, context,
					"doChangedMasterService | reConnectIntent");
			this.reConnectIntent(context);
		} else {
			// Ties go to the announced master. For example, announced version 5 against current
			// version 5 makes this app yield, while 4 against 5 is ignored and nothing changes.
			if(masterPackageVersion >= HpnsCommon.getCurrentVersion()) {
				HpnsLog
						.trace(TAG, context, "master package changed to "
								+ masterPackageName + ":"
								+ masterPackageVersion);
				HpnsPreferences.storeMasterPackageName(context,
						masterPackageName);
				// The component is disabled through Service.disableService before stopService
				// stops the running instance.
				Service.disableService(context);
				context.stopService(new Intent(context, Service.class));
			} else {
				HpnsLog.trace(TAG, context, "master package  " + masterPackageName + ":" +
						masterPackageVersion + " is older than current:" +
						HpnsCommon.getCurrentVersion() + ", ignore master-changed command");
			}
		}
	}

	private void reConnectIntent(Context context) {
		if (context == null) {
			HpnsLog.error(TAG, "reConnectIntent | context is null!");
			return;
		}

		// setPackage restricts the intent to this app's own components. The "delayTime" value of
		// 10 is passed as an extra, and its unit is decided by the receiving service.
		Intent checkIntent = new Intent(
				"com.hpns.android.intent.RECONNECT");
		checkIntent.putExtra("packageName", context.getPackageName());
		checkIntent.putExtra("delayTime", 10);
		checkIntent.setPackage(context.getPackageName());
		context.startService(checkIntent);
		HpnsLog
				.trace(TAG, context,
						"reConnectIntent | startService, action=com.hpns.android.intent.RECONNECT");
	}
}
