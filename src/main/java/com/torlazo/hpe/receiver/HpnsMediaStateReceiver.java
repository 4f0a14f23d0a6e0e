package com.torlazo.hpe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlazo.hpe.util.HpnsLog;
import com.torlazo.hpe.util.HpnsRecordRegInfo;

/**
 * The registration log lives under HpnsPlatformAdapter.getSDCardPath(), which moves with the
 * media state, so each mount change reopens it where it now belongs.
 */
public class HpnsMediaStateReceiver extends BroadcastReceiver {
	public static final String TAG = "HpnsMediaStateReceiver";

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

		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)
				|| Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
				|| Intent.ACTION_MEDIA_EJECT.equals(action)) {
			HpnsRecordRegInfo.regInfoLogInit();
		} else {
			HpnsLog.error(TAG, "onReceive | action is UNKNOWN!");
		}
	}
}
