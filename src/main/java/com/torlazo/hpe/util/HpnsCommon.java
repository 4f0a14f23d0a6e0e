/*
 * Static helpers used by the push service to read device, network, display and app details through
 * Android system services, and to load asset files. Most getters check for a null context or
 * manager, log through HpnsLog and return a fallback such as an empty string, -1, null or false
 * instead of throwing. HpnsStatisticsInfo builds its public info from getIMSI, getIMEI,
 * getMobileOSVersion and getCurrentVersion. App settings come from manifest meta-data through one
 * private lookup shared by getAppId and getAccountId, and asset text is read whole into memory.
 */
package com.torlazo.hpe.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.torlazo.hpe.SDK;
import com.torlazo.hpe.Service;
import com.torlazo.hpe.config.HpnsConst;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

public class HpnsCommon {
    public static final String TAG = "HpnsCommon";

    public static int getCurrentVersion() {
        // The value is SDK's static mCurrentVersion.
        return SDK.mCurrentVersion;
    }

    public static void checkLowerMasterIntent(Context c) {
        if (null == c) {
            HpnsLog.error(TAG, "checkMasterIntent | context is null!");
            return;
        }
        String packageName = c.getPackageName();

        // Broadcasts this package as master with the current SDK version and type old, so any
        // receiver registered for MASTERCHANGED can compare versions; nothing is sent when the
        // context is null.
        Intent masterIntent = new Intent();
        masterIntent.putExtra("master", packageName);
        masterIntent.putExtra("version", HpnsCommon.getCurrentVersion());
        masterIntent.putExtra("type", "old");
        masterIntent.setAction("com.hpns.android.intent.MASTERCHANGED");
        c.sendBroadcast(masterIntent);
    }

    /**
     * Looks up one key in this app's manifest meta-data; returns null when the context,
     * application info or meta-data bundle is missing or the package is not found, so callers
     * handle null and cast the raw value themselves.
     */
    private static Object getAppHpnsValue(Context c, String key) {
        if (null == c) {
            HpnsLog.error(TAG, "getAppHpnsValue | context is null!");
            return null;
        }

        ApplicationInfo info;
        try {
            info = c.getPackageManager().getApplicationInfo(
                    c.getPackageName(), PackageManager.GET_META_DATA);

            if (info == null) {
                HpnsLog.error(TAG, "getAppHpnsValue | applicationInfo is null!");
                return null;
            }

            Bundle bundle = info.metaData;
            if (null == bundle) {
                HpnsLog.error(TAG, "getAppHpnsValue | bundle is null!");
                return null;
            }
            return bundle.get(key);

        } catch (PackageManager.NameNotFoundException e) {
            HpnsLog.nmsGetStackTrace(e);
            return null;
        }
    }

    public static int getAppId(Context c) {
        if (null == c) {
            HpnsLog.error(TAG, "getAppId | context is null!");
            return -1;
        }

        Object obj = getAppHpnsValue(c, HpnsConst.KEY_APP_ID);
        if (null == obj) {
            HpnsLog.error(TAG, "getAppId | result is empty!");
            return -1;
        }
        // The meta-data value must be an integer; any other type makes this cast throw
        // ClassCastException, which is not caught here.
        int result = (Integer) obj;

        // Zero or negative ids give -1, the same as a missing key, so -1 is the single result for
        // absent or unusable.
        if (result <= 0) {
            HpnsLog.error(TAG, "getAppId | result is empty!");
            return -1;
        }
        HpnsLog.trace(TAG, "getAppId | result=" + result);
        return result;
    }

    public static String getAccountId(Context c) {
        if (null == c) {
            HpnsLog.error(TAG, "getAccountId | context is null!");
            return "";
        }

        // The meta-data value must be a string; a missing or empty one gives an empty string.
        String result = (String) getAppHpnsValue(c, HpnsConst.KEY_ACCOUNT_ID);

        if (TextUtils.isEmpty(result)) {
            HpnsLog.error(TAG, "getAccountId | result is empty!");
            return "";
        }
        HpnsLog.trace(TAG, "getAccountId | result=" + result);

        return result;
    }

    public static String getMountedExternalStoragePath() {
        String status = Environment.getExternalStorageState();
        if (TextUtils.isEmpty(status)) {
            HpnsLog.error(TAG,
                    "getMountedExternalStoragePath | ExternalStorageState is empty!");
            return "";
        }

        // Only fully mounted storage yields a path; a read-only or removed card logs a warning and
        // gives an empty string.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            return Environment.getExternalStorageDirectory().toString();
        }
        HpnsLog.warn(TAG,
                "getMountedExternalStoragePath | ExternalStorageState is not mounted.");
        return "";
    }

    public static String getInternalStoragePath(Context c) {
        if (null == c) {
            HpnsLog.error(TAG, "getInternalStoragePath | context is null!");
            return "";
        }

        // The app's private data directory, taken from ApplicationInfo.
        String path = c.getApplicationInfo().dataDir;
        if (!TextUtils.isEmpty(path)) {
            return path;
        }
        HpnsLog.error(TAG, "getInternalStoragePath | dataDir is empty!");
        return "";
    }

    public static String getLanguage() {
        // Locale.toString gives forms such as en_US, which getMobileLanguage passes to
        // HpnsLanguageMap.
        return Locale.getDefault().toString();
    }

    public static String getIMSI(Context c) {
        if (null == c) {
            HpnsLog.error(TAG, "getIMSI | context is null!");
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) c
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (null == telephonyManager) {
            HpnsLog.error(TAG, "getIMSI | telephonyManager is null!");
            return "";
        }

        // Returned as TelephonyManager reports it; this needs the READ_PHONE_STATE permission and
        // can be null, for example with no SIM present.
        return telephonyManager.getSubscriberId();
    }

    public static String getIMEI(Context c) {
        if (null == c) {
            HpnsLog.error(TAG, "getIMEI | context is null!");
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) c
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            HpnsLog.error(TAG, "getIMEI | telephonyManager is null!");
            return "";
        }

        // Same permission rule as getIMSI; the result can also be null.
        return telephonyManager.getDeviceId();
    }

    public static NetworkInfo getActiveNetworkInfo(Context c) {
        if (null == c) {
            HpnsLog.error(TAG, "getActiveNetworkInfo | context is null!");
            return null;
        }

        ConnectivityManager connectionManager = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectionManager) {
            HpnsLog.error(TAG, "getActiveNetworkInfo | connectionManager is null!");
            return null;
        }
        // Null when no network is active, which getApnName turns into an empty string.
        return connectionManager.getActiveNetworkInfo();
    }

    public static int getNetworkType(Context c) {
        if (null == c) {
            HpnsLog.error(TAG, "failed to get network type because context is null!");
            return -1;
        }

        TelephonyManager telephonyManager = (TelephonyManager) c
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (null == telephonyManager) {
            HpnsLog.error(TAG,
                    "failed to get network type because telephonyManager is null!");
            return -1;
        }

        // Maps radio types to this module's codes: GPRS 2, CDMA 5, EDGE 6, any EVDO revision 7,
        // UMTS 8, HSDPA 9; every other type gives 0. For example an HSDPA connection returns 9.
        // getNetworkType is queried afresh for each comparison.
        if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS) {
            return 2;
        } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) {
            return 5;
        } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {
            return 6;
        }
        else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_0
                || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_A
                || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_B) {
            return 7;
        } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
            return 8;
        } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA) {
            return 9;
        }
        return 0;
    }

    public static String getMacAddress(Context c) {
        // The context must be non-null here, as there is no check before getSystemService.
        WifiManager wifimanager = (WifiManager) c
                .getSystemService(Context.WIFI_SERVICE);
        if (null == wifimanager) {
            HpnsLog.error(TAG, "failed to get mac address because wifi manager is null!");
            return "";
        }
        WifiInfo wifiInfo = wifimanager.getConnectionInfo();
        if (null == wifiInfo) {
            HpnsLog.error(TAG, "failed to get mac address because wifi info is null!");
            return "";
        }
        // Returned as WifiInfo reports it.
        return wifiInfo.getMacAddress();
    }

    public static int getDMWidth(Context c) {
        if (null == c) {
            HpnsLog.error(TAG, "failed to get display metrics because context is null!");
            return -1;
        }
        WindowManager mWindowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        if (null == mWindowManager) {
            HpnsLog.error(TAG, "failed to get display metrics because WindowManager is null!");
            return -1;
        }
        // Width in pixels of the default display, which follows its current rotation; getDMHeight
        // below works the same way for the height.
        return mWindowManager.getDefaultDisplay().getWidth();
    }

    public static int getDMHeight(Context c) {
        if (null == c) {
            HpnsLog.error(TAG, "failed to get display metrics because context is null!");
            return -1;
        }
        WindowManager mWindowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        if (null == mWindowManager) {
            HpnsLog.error(TAG, "failed to get display metrics because WindowManager is null!");
            return -1;
        }
        return mWindowManager.getDefaultDisplay().getHeight();
    }

    /* get mobile phone model information */
    public static String getMobileModel() {
        return Build.MODEL;
    }

    public static int getMobileLanguage() {
        // transitionLanguage must return a decimal string, since parseInt throws
        // NumberFormatException on anything else.
        String keyString = HpnsLanguageMap.transitionLanguage(getLanguage());
        return Integer.parseInt(keyString);
    }

    public static int getMobileMemory() {
        return 1;
    }

    public static String getMobileOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getApnName(Context c) {
        if (null == c) {
            HpnsLog.error(TAG, "getActiveNetworkInfo | context is null!");
            return "";
        }

        // Network state is read through the service context, while c only supplies the WifiManager
        // below.
        NetworkInfo networkInfo = HpnsCommon
                .getActiveNetworkInfo(Service.getServiceContext());
        if (null == networkInfo) {
            HpnsLog.error(TAG, "getApnName | networkInfo is null!");
            return "";
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiMgr = (WifiManager) c
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // On Wi-Fi this is the SSID, usually wrapped in double quotes; a mobile connection
            // reports the fixed label gprs and other types an empty string.
            return wifiInfo.getSSID();
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "gprs";
        }
        return "";
    }

	/* check if current active network is actived */

    public static boolean isNetworkActive(Context serviceContext) {
        if (null == serviceContext) {
            HpnsLog.error(TAG, "isNetworkActive | context is null!");
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) serviceContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            HpnsLog.error(TAG, "isNetworkActive | connectivityManager is null!");
            return false;
        }

        // All three checks must pass: an active network exists, is connected and is available.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (null == activeNetwork) {
            HpnsLog.error(TAG, "isNetworkActive | no active network");
            return false;
        } else if (!activeNetwork.isConnected()) {
            HpnsLog.error(TAG, "isNetworkActive | current network is not connected");
            return false;
        } else if (!activeNetwork.isAvailable()) {
            HpnsLog.error(TAG, "isNetworkActive | current network is not available");
            return false;
        }

        return true;
    }

    public static boolean isWifiConnected(Context serviceContext) {
        if (null == serviceContext) {
            HpnsLog.error(TAG, "isWifiConnected | context is null!");
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) serviceContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            HpnsLog.error(TAG, "isWifiConnected | connectivityManager is null!");
            return false;
        }

        // Checks the Wi-Fi connection itself, whether or not Wi-Fi is the active network.
        NetworkInfo wifiNetwork = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (null == wifiNetwork) {
            HpnsLog.error(TAG, "isWifiConnected | no active network");
            return false;
        } else {
            return wifiNetwork.isConnected();
        }
    }

    public static int getRandom() {
        Random generator = new Random();
        // Seeding with the current millisecond means two calls within the same millisecond return
        // the same value.
        generator.setSeed(System.currentTimeMillis());
        int val = generator.nextInt();
        // Negative draws are negated, so -42 becomes 42.
        return (val < 0) ? -val : val;
    }

    public static Bitmap getImageFromAssetsFile(Context c, String fileName) {
        Bitmap image = null;
        // The context must be non-null; an IOException leaves the result null, and decodeStream
        // may also return null for data it cannot decode.
        AssetManager am = c.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;

    }

    public static String getStringFromAssetsFile(Context c, String fileName) {
        AssetManager assetManager = c.getAssets();
        InputStream inputStream = null;

        try {
            inputStream = assetManager.open(fileName);
        } catch (IOException e) {
            // The message is logged under the literal tag TAG rather than this class's TAG
            // constant.
            HpnsLog.trace("TAG", e.getMessage());
        }
        // A missing or unopenable asset gives an empty string.
        if (null == inputStream) {
            return "";
        }
        return readTextFile(inputStream);
    }

    private static String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Copies in 1024-byte chunks until read returns -1 at end of stream.
        byte buf[] = new byte[1024];

        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            // On a read error, the bytes copied so far are still returned.
            HpnsLog.trace("TAG", e.getMessage());
        }
        // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
        return outputStream.toString();
    }
}
