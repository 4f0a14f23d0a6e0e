/*
 * Starts or refreshes the push service from system broadcasts: on user present it refreshes when
 * the engine adapter already exists and starts the service otherwise. On boot completed it always
 * starts the service, and any other action is only logged.
 */
package com.torlazo.hpe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlazo.hpe.SDK;
import com.torlazo.hpe.Service;
import com.torlazo.hpe.util.HpnsLog;

public class HpnsAutoStartReeceiver extends BroadcastReceiver {
	
	private static final String ACTION_USER_PRESENT = "android.intent.action.USER_PRESENT";
	public static final String TAG = "HpnsAutoStartReceiver";
	
	public void onReceive(Context context, Intent intent){
		if (context == null) {
			HpnsLog.error(TAG, "failed to auto start service beacause context is null!");
			return;
		}
		// The action is read only from a non-null intent, so a null intent ends in the error
		// branch below.
		String action = intent != null ? intent.getAction() : null;
		if (intent == null || action == null) {
			HpnsLog.error(TAG, "failed to auto start service beacause intent is null!");
			return;
		}
		if(action.equals(ACTION_USER_PRESENT)) {
			HpnsLog.trace(TAG,
					"autostart receiver receives action:"
							+ intent.getAction());
			if (Service.mEngineAdapter != null) {
				SDK.manualRefresh(context);
			} else {
				SDK.startService(context);
			}
					
		} else if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
			HpnsLog.trace(TAG,
					"autostart receiver receives action:"
							+ intent.getAction());
			SDK.startService(context);
		} else {
			HpnsLog.trace(TAG,
					"autostart receiver receives other action:"
							+ intent.getAction());
		}
	}

}
