/*
 * Shares one partial wake lock, built on the first set call given a non-null context, to keep the
 * CPU awake between paired set and release calls.
 */
package com.torlazo.hpe.util;

import android.content.Context;
import android.os.PowerManager;

public class HpnsWakeLock {
	
	private static final String TAG = "HpnsWakeLock";
	
	private static HpnsWakeLock mHpnsWakeLock;
	
	private PowerManager.WakeLock mWakeLock;
	private PowerManager mPowerManager;
	
	private HpnsWakeLock(Context context){
		mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
	}
	
	public static void hpnsSetWakeupLock(Context context, String reason){
		if(context == null){
			HpnsLog.error(TAG, "hpnsSetWakeupLock | context is null! for " + reason);
			return;
		}
			
		// Once the instance exists, contexts passed on later calls are ignored.
		if(mHpnsWakeLock == null)
			mHpnsWakeLock = new HpnsWakeLock(context);
		
		if(mHpnsWakeLock.mWakeLock == null){
			HpnsLog.error(TAG, "hpnsSetWakeupLock | mHpnsWakeLock.mWakeLock is null! for " + reason);
			return;
		}

		// With no timeout, the lock stays held until a release call.
		mHpnsWakeLock.mWakeLock.acquire();
	}
	
	public static void hpnsReleaseWakeupLock(String reason){
		if(mHpnsWakeLock == null){
			HpnsLog.error(TAG, "hpnsReleaseWakeupLock | mHpnsWakeLock is null! for " + reason);
			return;
		}
	
		if(mHpnsWakeLock.mWakeLock == null){
			return;
		}
		
		// The held check stops release from throwing when nothing is held.
		if(mHpnsWakeLock.mWakeLock.isHeld()){
			mHpnsWakeLock.mWakeLock.release();
		}
	}
}
