/*
 * Static helpers that give the engine layer platform services: forwarding registration info to
 * Service, timers, wake locks, storage paths, device identifiers, network type, screen size and
 * asynchronous DNS lookup. Many of them take their context from Service.getServiceContext(), so
 * they depend on the service having set it. Most string getters log and return "" instead of a
 * null or empty value. DNS results reach the engine later through Service.mEngineAdapter rather
 * than as a return value.
 */
package com.torlazo.hpe.jni;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.torlazo.hpe.Service;
import com.torlazo.hpe.statistics.HpnsStatisticsInfo;
import com.torlazo.hpe.struct.SHpnsRegInfo;
import com.torlazo.hpe.util.HpnsCommon;
import com.torlazo.hpe.util.HpnsConverter;
import com.torlazo.hpe.util.HpnsKiller;
import com.torlazo.hpe.util.HpnsLog;
import com.torlazo.hpe.util.HpnsTimer;
import com.torlazo.hpe.util.HpnsWakeLock;

import java.net.InetAddress;

public final class  HpnsPlatformAdapter{

	public static final String TAG = "HpnsPlatformAdapter";
	/**
	 * The engine passes an untyped object, which is cast to SHpnsRegInfo, so any other type throws
	 * ClassCastException here.
	 */
	public  static void SendNotificationToNS(Object pMsg){
		Service.sendRequestAckMsg((SHpnsRegInfo)pMsg);
	}
	
	public static void ProcessNotification(Object pMsg){
        Service.sendMsgInfoMsg((SHpnsRegInfo)pMsg);
	}

	/**
	 * Prefers mounted external storage; otherwise returns the service's internal storage path
	 * unchanged, or "" when the service context is not yet set.
	 */
	public static String getSDCardPath() {
		String rtDir = HpnsCommon.getMountedExternalStoragePath();
		if(!TextUtils.isEmpty(rtDir)) {
			return rtDir;
		}
		
		if(Service.getServiceContext() != null ) {
			rtDir = HpnsCommon.getInternalStoragePath(Service.getServiceContext());
			HpnsLog.trace(TAG, "hpns log get rootDirectory:" + rtDir);
			return rtDir;
		}else{
			HpnsLog.error(TAG, "hpns log get rootDirectory:" + "NULL");
			return "";
		}
    }

	public  static String getLocalDataPath() {

		// The service context is passed on even when null; only an empty or null path is turned
		// into "".
		String rtDir = HpnsCommon.getInternalStoragePath(Service.getServiceContext());
		if(!TextUtils.isEmpty(rtDir)) {
			return rtDir;
		}

		return "";
	}
	
	public static void nmsSetTimer(int timerId, int milliseconds) {
		HpnsTimer.setTimer(timerId, milliseconds);
	}
	
	public static void nmsKillTimer(int timerID) {

		HpnsTimer.killTimer(timerID);
	}
	
	/**
	 * The lock tag is "HPNS." plus the type, so type 3 gives "HPNS.3"; nmsReleaseWeakupLock builds
	 * the same tag, so a lock is released by passing the same type.
	 */
	public static void nmsGetWeakupLock(int locktype) {
		HpnsWakeLock.hpnsSetWakeupLock
			(Service.getServiceContext(), "HPNS." + locktype);
	}
	
	public static void nmsReleaseWeakupLock(int locktype) {
		HpnsWakeLock.hpnsReleaseWakeupLock("HPNS." + locktype);
	}
	
	public static void NmsExceptionLog() {
		// Log collection runs on its own thread so the calling thread returns at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HpnsKiller.MLog.getLog();
			}
		}).start();
	}
	
	public static String getIMSI() {
		String imsi = HpnsCommon.getIMSI(Service.getServiceContext());
		if (TextUtils.isEmpty(imsi)) {
			HpnsLog.warn(TAG, "getIMSI | imsi is empty!");
			return "";
		} else {
			HpnsLog.trace(TAG, "getIMSI | imsi=" + imsi);
			return imsi;
		}

	}

	public static String getIMEI() {
		String imei = HpnsCommon.getIMEI(Service.getServiceContext());
		if (TextUtils.isEmpty(imei)) {
			HpnsLog.warn(TAG, "getIMEI | imei is empty!");
			return "";
		} else {
			HpnsLog.trace(TAG, "getIMEI | imei=" + imei);
			return imei;
		}
	}
	
	/**
	 * Returns at once; the lookup runs on a new thread and ends either in nmsProcessDnsResult on
	 * the engine adapter or in a DNS error type recorded in statistics.
	 */
	public static void getIpViaDNS(String domain) {
		if (TextUtils.isEmpty(domain)) {
			HpnsLog.error(TAG, "getIpViaDNS | domain is empty!");
			return;
		}
		// resolve the host on a background thread and pass the result to the engine
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The adapter is checked inside the thread, just before use, because it is
						// a static field that may be unset when the lookup starts.
						if (Service.mEngineAdapter == null) {
							HpnsLog.error(TAG,
									"getIpViaDNS | Service.mEngineAdapter is null");
							return;
						}
						// A host that cannot be resolved throws here and is handled by the catch
						// below, which records the same DNS error type.
						InetAddress addr = InetAddress.getByName(domain);
						if (addr != null) {
							String ip = addr.getHostAddress();
							// A converted value of 0 counts as a failed lookup; otherwise the cast
							// to int keeps the low 32 bits for the native side.
							long iIP = HpnsConverter.ip2Long(ip);
							if (iIP != 0) {
								Service.mEngineAdapter.nmsProcessDnsResult(
										(int) iIP);
							} else {
								HpnsLog.trace(TAG, "getIpViaDNS | get DNS ip = 0");
								HpnsStatisticsInfo
										.hpnsSetNetErrorType(HpnsStatisticsInfo.NET_ERROR_TYPE_DNS);
							}
						} else {
							HpnsLog.trace(TAG, "getIpViaDNS | get DNS address = null");
							HpnsStatisticsInfo
									.hpnsSetNetErrorType(HpnsStatisticsInfo.NET_ERROR_TYPE_DNS);
						}
					} catch (Exception e) {
						HpnsLog.nmsPrintStackTrace(e);
						HpnsLog.trace(TAG, "getIpViaDNS | get DNS system exception");
						HpnsStatisticsInfo
								.hpnsSetNetErrorType(HpnsStatisticsInfo.NET_ERROR_TYPE_DNS);
					}
				}
			}).start();
		} catch (Exception e) {
			HpnsLog.nmsPrintStackTrace(e);
		}
	}

	/**
	 * Returns 0 with no active network or for types other than mobile and wifi, 1 for wifi, and
	 * for mobile the value of HpnsCommon.getNetworkType.
	 */
	public static int getAPNType() {
		NetworkInfo info = HpnsCommon.getActiveNetworkInfo(Service.getServiceContext());
		if (info == null) {
			HpnsLog.warn(TAG, "getAPNType | networkInfo is null!");
			return 0;
		}
		HpnsLog.trace(TAG,  "APN type (0 is mobile, 1 is wifi) is: " + info.getType());
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			//2G or 3G
			return HpnsCommon.getNetworkType(Service.getServiceContext());
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		} else {
			return 0;
		}
	}

	public static String getAPName() {
		String name = HpnsCommon.getApnName(Service.getServiceContext());
		if (TextUtils.isEmpty(name)) {
			HpnsLog.warn(TAG, "getAPName | result is empty, return null");
			return "";
		} else {
			HpnsLog.trace(TAG, "getAPName | name=" + name);
			return name;
		}
		
	}
	
	public static int adpterGetMobileLanguage() {
		return HpnsCommon.getMobileLanguage();
	}
	
	public static int adpterGetWidth() {
		int adpterWidth = HpnsCommon.getDMWidth(Service.getServiceContext());
		// A -1 result is replaced by the fixed value 111, so the caller never receives -1; the
		// height getter does the same with 222.
		if (adpterWidth == -1) {
			adpterWidth = 111;
		}
		return adpterWidth;
	}
	
	public static int adpterGetHeight() {
		int adpterHeight = HpnsCommon.getDMHeight(Service.getServiceContext());
		if (adpterHeight == -1) {
			adpterHeight = 222;
		}
		return adpterHeight;
	}
	
	public static String adpterGetMacAdress() {
		String macAddress = HpnsCommon.getMacAddress(Service.getServiceContext());
		
		if (TextUtils.isEmpty(macAddress)) {
			HpnsLog.warn(TAG,  "the mac address is null");
			return "";
		} else {
			return macAddress;
		}
	}
	
	public static String adpterGetModel() {
		String model = HpnsCommon.getMobileModel();
		if (TextUtils.isEmpty(model)) {
			HpnsLog.warn(TAG,  "the medel is null");
			return "";
		} else {
			return model;
		}
	}
	
	public static String adpterGetOsVersion() {
		String osVersion = HpnsCommon.getMobileOSVersion();
		if (TextUtils.isEmpty(osVersion)) {
			HpnsLog.warn(TAG,  "the os version is null");
			return "";
		} else {
			return osVersion;
		}
	}

	/**
	 * Stores the code through the same statistics setter that DNS failures use.
	 */
	public static void postNetError(int code) {
		HpnsStatisticsInfo.hpnsSetNetErrorType(code);
	}
}
