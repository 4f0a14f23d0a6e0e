/*
 * Robolectric tests of the static HpnsPlatformAdapter queries that give the engine device facts:
 * network type and access-point name, subscriber and device ids, MAC address, model and OS
 * version, a language number, screen size and storage paths. Each test starts the engine, sets
 * values through Robolectric shadows or the default Locale, and compares what the adapter returns.
 */
package com.torlazo.hpe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.torlazo.hpe.jni.HpnsPlatformAdapter;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The device facts that the engine asks HpnsPlatformAdapter for. */
public class PlatformAdapterTest extends HostTestBase {

	@Test
	public void networkTypeAndName() {
		// Wifi gives type 1 and the SSID exactly as WifiInfo reports it, quotes included. Mobile
		// on UMTS gives type 8 and the name "gprs". No active network gives 0 and an empty name.
		startEngine();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID("home");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

		setNetwork(ConnectivityManager.TYPE_WIFI);
		assertEquals(1, HpnsPlatformAdapter.getAPNType());
		assertEquals("\"home\"", HpnsPlatformAdapter.getAPName());
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals(8, HpnsPlatformAdapter.getAPNType());
		assertEquals("gprs", HpnsPlatformAdapter.getAPName());
		setNetwork(null);
		assertEquals(0, HpnsPlatformAdapter.getAPNType());
		assertEquals("", HpnsPlatformAdapter.getAPName());
	}

	@Test
	public void deviceIdentityWithEmptyInPlaceOfNull() {
		startEngine();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Null ids and a null MAC from the platform are returned as empty strings, not null;
		// values that are set pass through unchanged.
		shadowOf(telephony).setSubscriberId(null);
		shadowOf(telephony).setDeviceId(null);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setMacAddress(null);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		assertEquals("", HpnsPlatformAdapter.getIMSI());
		assertEquals("", HpnsPlatformAdapter.getIMEI());
		assertEquals("", HpnsPlatformAdapter.adpterGetMacAdress());

		shadowOf(telephony).setSubscriberId("460001234567890");
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(wifiInfo).setMacAddress("02:11:22:33:44:55");
		assertEquals("460001234567890", HpnsPlatformAdapter.getIMSI());
		assertEquals("356938035643809", HpnsPlatformAdapter.getIMEI());
		assertEquals("02:11:22:33:44:55", HpnsPlatformAdapter.adpterGetMacAdress());
		assertEquals(Build.MODEL, HpnsPlatformAdapter.adpterGetModel());
		assertEquals(Build.VERSION.RELEASE, HpnsPlatformAdapter.adpterGetOsVersion());
	}

	@Test
	public void languageAndDisplay() {
		startEngine();
		Locale original = Locale.getDefault();
		try {
			// Each row holds a language, a country and the number adpterGetMobileLanguage must
			// return. An unknown pair such as xx_YY gives 0, two languages share NG, and en
			// appears with both US and GB.
			String[][] codes = { { "en", "US", "1" }, { "xx", "YY", "0" }, { "ko", "KR", "79" },
					{ "kk", "KZ", "70" }, { "bn", "IN", "36" }, { "fa", "IR", "33" }, { "en", "GB", "67" },
					{ "zu", "ZA", "42" }, { "sq", "AL", "54" }, { "ca", "ES", "58" }, { "pt", "BR", "63" },
					{ "sr", "RS", "64" }, { "tl", "PH", "66" }, { "ha", "NG", "68" }, { "yo", "NG", "69" },
					{ "my", "MM", "76" }, { "lo", "LA", "77" }, { "km", "KH", "78" } };
			for (String[] code : codes) {
				Locale.setDefault(new Locale(code[0], code[1]));
				assertEquals(code[0] + "_" + code[1], Integer.parseInt(code[2]),
						HpnsPlatformAdapter.adpterGetMobileLanguage());
			}
		} finally {
			// The default Locale is JVM-wide, so it is restored in finally even when an assertion
			// fails; otherwise later tests would run under the last locale set here.
			Locale.setDefault(original);
		}
		// Width and height are read from the default display, set here to 480 by 800.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setWidth(480);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(800);
		assertEquals(480, HpnsPlatformAdapter.adpterGetWidth());
		assertEquals(800, HpnsPlatformAdapter.adpterGetHeight());
	}

	@Test
	public void storagePaths() {
		startEngine();
		// With no external storage mounted, both paths are the app's data directory. Once storage
		// is mounted, only getSDCardPath moves to the external storage directory.
		String dataDir = app.getApplicationInfo().dataDir;
		assertEquals(dataDir, HpnsPlatformAdapter.getSDCardPath());
		assertEquals(dataDir, HpnsPlatformAdapter.getLocalDataPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(Environment.getExternalStorageDirectory().toString(), HpnsPlatformAdapter.getSDCardPath());
		assertEquals(dataDir, HpnsPlatformAdapter.getLocalDataPath());
	}
}
