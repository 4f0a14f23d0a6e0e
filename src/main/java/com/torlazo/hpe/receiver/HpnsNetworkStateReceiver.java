/*
 * Turns connectivity broadcasts into a packed network-state flag for the native engine, and builds
 * a diagnostic text about the current network, wifi and power settings. onReceive reads the active
 * and wifi state once and encodes them with getFlag. isFirstGetAction then drops repeats of the
 * same active or closed state within 3 seconds, and only after that is
 * nmsProcessNetworkStatechanged called and the change counted. The debounce flags, wifi flag and
 * lock fields are static, so every receiver instance shares them. SetWifiAlwaysOn and its three
 * sibling setters only log, so getFlag's calls to them change nothing.
 */
package com.torlazo.hpe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.torlazo.hpe.Service;
import com.torlazo.hpe.statistics.HpnsStatisticsInfo;
import com.torlazo.hpe.util.HpnsCommon;
import com.torlazo.hpe.util.HpnsLog;

import java.util.Timer;
import java.util.TimerTask;

public class HpnsNetworkStateReceiver extends BroadcastReceiver {

	public static final String TAG = "HpnsNetworkStateReceiver";
	/**
	 * High-half values of the getFlag result, placed above TAG_BIT_SHIFT.
	 */
	public final static int HPNS_NETWORK_CONNECTED = 1;
	public final static int HPNS_NETWORK_DISCONNECT = 2;
	/**
	 * Low-half values of the getFlag result, naming the network type.
	 */
	public final static int TAG_WIFI =0x00000001;  
	public final static int TAG_GPRS =0x00000002;
	public final static int TAG_MANUAL =0x00000014;
	public final static int TAG_BIT_SHIFT = 16;
	/**
	 * Set to true only by EnableWifi after it switches wifi on.
	 */
	public static boolean wifiAlwaysOn = false;
	public static WifiManager.WifiLock mWifiLock = null;
	public static PowerManager.WakeLock mWakeLock = null;
	/**
	 * Debounce flags read by isFirstGetAction: true means the next event of that state is
	 * accepted, and each is set back to true 3 seconds after being cleared.
	 */
	public static boolean isNetActive = true;
	public static boolean isNetClose = true;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (context == null) {
			HpnsLog.error(TAG, "onReceive | context is null!");
			return;
		}
		if (intent == null || intent.getAction() == null) {
			HpnsLog.error(TAG, "onReceive | intent/action is null!");
			return;
		}

		boolean isActive = HpnsCommon.isNetworkActive(context);
		boolean isWifi = HpnsCommon.isWifiConnected(context);
		
		if ("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED".equals(intent
				.getAction())) {
			// background data setting changes are ignored
		} else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent
				.getAction())) {
			// The flag is computed before the debounce check, so a dropped event still logs its
			// flag through getFlag.
			int flag = getFlag(context, false, isActive, isWifi);
			if( !isFirstGetAction(context, isActive) ){
				HpnsLog.trace(TAG,
						"HpnsNetworkStateReceiver get needless CONNECTIVITY_ACTION");
				return;
			}
			// Without an engine adapter nothing is sent and the counter is not increased, yet the
			// 3-second window has already started, so a repeat within it is dropped even if the
			// adapter has appeared by then.
			if (Service.mEngineAdapter != null) {
				Service.mEngineAdapter.nmsProcessNetworkStatechanged(flag);
				HpnsStatisticsInfo.networkChangeTime++;
			}
		} else {
			HpnsLog.error(TAG, "onReceive | action is UNKNOWN!");
		}
	}
	
	// only the first change within 3 seconds per state (active / closed) is handled
	private boolean isFirstGetAction(Context context, boolean isActive){
		// The two flags are static, shared by all receiver instances and independent of each
		// other. Example: active at 0 s passes, active at 1 s is dropped, closed at 1.5 s passes,
		// and active at 3.2 s passes again. Each reset runs on a daemon Timer thread, which it then
		// ends.
		if(isActive){
			if( isNetActive ){
				isNetActive = false;
				Timer timer = new Timer(true);
				timer.schedule(new TimerTask(){		
					@Override
					public void run() {
						isNetActive = true;
						timer.cancel();
					}
				}, 3000);
				return true;
			} else {
				return false;
			}
		}else{
			if( isNetClose ){
				isNetClose = false;
				Timer timer = new Timer(true);
				timer.schedule(new TimerTask(){
					@Override
					public void run() {
						isNetClose = true;
						timer.cancel();
					}
				}, 3000);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Builds one line such as "network:" then APN extra info and SSID, ",network type: wifi, sleep
	 * policy:..., stayon policy:...", then airplane mode and background data. The APN extra info
	 * and SSID are joined with no separator, and the mobile label appears only when wifi is not
	 * connected and the mobile network is.
	 */
	public static String displayNetworkInfo(Context context) {

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		String strnetworkinfo = "network:";
		NetworkInfo networkinfo = connManager.getActiveNetworkInfo();

		// check apn name
		if (networkinfo == null || networkinfo.getExtraInfo() == null) {
			// it's ok
		} else {
			strnetworkinfo += networkinfo.getExtraInfo();
		}

		// a device without a mobile radio has no NetworkInfo for it
		NetworkInfo mobileNetwork = connManager.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE);
		boolean is3g = mobileNetwork != null && mobileNetwork.isConnected();
		boolean isWifi = HpnsCommon.isWifiConnected(context);

		if (isWifi) {
			// check wifi ssid
			String strWfiSsid = "";
			WifiManager wfiMgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			if (wfiMgr == null) {
				HpnsLog.error(TAG, "displayNetworkInfo | wifi manager is null");
			} else {
				WifiInfo wfiInfo = wfiMgr.getConnectionInfo();
				if (wfiInfo == null) {
					// it's ok
				} else {
					strWfiSsid = wfiInfo.getSSID();
				}
			}

			strnetworkinfo += strWfiSsid + ",";

			strnetworkinfo += "network type: wifi";

			// check wifi policy
			strnetworkinfo += ", sleep policy:";
			// getInt without a default throws when the setting is absent; the catch logs it and
			// leaves the label with no value.
			try {
				int wifiSleepPolicy = Settings.System.getInt(
						context.getContentResolver(),
						Settings.System.WIFI_SLEEP_POLICY);
				switch (wifiSleepPolicy) {
				case Settings.System.WIFI_SLEEP_POLICY_NEVER:
					strnetworkinfo += "never";
					break;
				case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
					strnetworkinfo += "never while plugged";
					break;
				case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
					strnetworkinfo += "default";
					break;
				default:
					strnetworkinfo += "unkown policy-" + wifiSleepPolicy;
					break;
				}

			} catch (Exception e) {
				HpnsLog.error(TAG, "get wifi policy error, reason:" + e.getMessage());
			}

			// check wifi or charge policy
			strnetworkinfo += ", stayon policy:";
			try {
				int wifistayon = Settings.System.getInt(
						context.getContentResolver(),
						Settings.System.STAY_ON_WHILE_PLUGGED_IN);
				// The setting is a bitmask of plug types: AC is 1 and USB is 2, so 3 reads as
				// both; any other bit, such as wireless, falls to the default.
				switch (wifistayon) {
				case 0:
					strnetworkinfo += "never";
					break;
				case BatteryManager.BATTERY_PLUGGED_AC:
					strnetworkinfo += "ac";
					break;
				case BatteryManager.BATTERY_PLUGGED_USB:
					strnetworkinfo += "usb";
					break;
				case (BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB):
					strnetworkinfo += "both";
					break;
				default:
					strnetworkinfo += "unkown policy-" + wifistayon;
					break;
				}

			} catch (Exception e) {
				HpnsLog.error(TAG, "get wifi stayon policy error, reason:" + e.getMessage());
			}
		} else {
			if (is3g) {
				strnetworkinfo += ", network type: mobile";
			}
		}

		// check flight mode
		strnetworkinfo += ", airplane mode:" + isAirplaneModeOn(context);

		// check background data
		strnetworkinfo += ", background data setting:"
				+ isBackgroundDataOn(context);
		return strnetworkinfo;
	}

	/**
	 * Reads with default 0, so an absent setting reports off.
	 */
	public static String isAirplaneModeOn(Context context) {
		if (Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
			return "on";
		} else {
			return "off";
		}
	}

	public static String isBackgroundDataOn(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity manager the result is off rather than an error.
		if (connManager != null) {
			if (connManager.getBackgroundDataSetting()) {
				return "on";
			} else {
				return "off";
			}
		} else {
			return "off";
		}

	}

	/**
	 * Only logs the requested value; no setting is changed.
	 */
	public static void SetBackgroundData(Context context, int ison) {
		HpnsLog.trace(TAG, "set background data setting :" + ison);
	}

	/**
	 * True when an active network exists and reports itself available.
	 */
	@Deprecated
	private static boolean getAccessPoint(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Switches wifi on only when it is off, and then records that in wifiAlwaysOn.
	 */
	@Deprecated
	private static void EnableWifi(Context context) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			if (!(wm.isWifiEnabled())) {
				HpnsLog.trace(TAG, "wifi is not enable where set wifi enable");
				wm.setWifiEnabled(true);
				wifiAlwaysOn = true;
			}
		} else {
			HpnsLog.trace(TAG, "wifi manager is null when set wifi enable ");
		}
		return;
	}

	/**
	 * Logs only; getFlag calls this and the other three setters on each call that has a context.
	 */
	public static void SetGPRSAlwaysOn(Context context) {

		HpnsLog.trace(TAG, "SetGPRSAlwaysOn | ignore");
	}

	public static void SetGPRSAlwaysOff(Context context) {
		HpnsLog.trace(TAG, "SetGPRSAlwaysOff | ignore");
	}

	public static void SetWifiAlwaysOn(Context context) {
		HpnsLog.trace(TAG, "SetWifiAlwaysOn | ignore");
	}

	public static void SetWifiAlwaysOff(Context context) {
		HpnsLog.trace(TAG, "SetWifiAlwaysOff | ignore");
	}

	// high 16 bits: network active state, low 16 bits: 1 for wifi, 2 for mobile
	public static int getFlag(Context context, boolean isRefresh,
			boolean isActive, boolean isWifi) {
		// A null context yields the bare HPNS_NETWORK_CONNECTED value 1, with no shift or type
		// bits.
		if (context == null) {
			HpnsLog.error(TAG, "getFlag | context is null!");
			return HPNS_NETWORK_CONNECTED;
		}
		// On refresh the passed-in state is ignored and read again from the system.
		if (isRefresh) {
			isActive = HpnsCommon.isNetworkActive(context);
			isWifi = HpnsCommon.isWifiConnected(context);
		}
		
		// Example: active on wifi gives (1 << 16) + 1 = 65537, and inactive with wifi off gives (2
		// << 16) + 2 = 131074. The type bits come from isWifi even when the network is down.
		int flag = HPNS_NETWORK_DISCONNECT;
		if (isActive) {
			flag = HPNS_NETWORK_CONNECTED;
			if (isWifi) {
				SetGPRSAlwaysOff(context);
				SetWifiAlwaysOn(context);
				flag = (flag << TAG_BIT_SHIFT)
						+ TAG_WIFI;
			} else {
				SetWifiAlwaysOff(context);
				SetGPRSAlwaysOn(context);
				flag = (flag << TAG_BIT_SHIFT)
						+ TAG_GPRS;
			}
		} else {
			if (isWifi) {
				flag = (flag << TAG_BIT_SHIFT)
						+ TAG_WIFI;
			} else {
				flag = (flag << TAG_BIT_SHIFT)
						+ TAG_GPRS;
			}
			SetWifiAlwaysOff(context);
			SetGPRSAlwaysOff(context);
		}
		HpnsLog.trace(TAG, "getFlag | flag=" + flag);
		return flag;
	}

}
