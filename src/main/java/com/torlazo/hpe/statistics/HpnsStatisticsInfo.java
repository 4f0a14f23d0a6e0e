/*
 * Gathers push-service statistics and sends them as form posts on background threads. One report
 * combines the network-change counter, the first registration time kept in HpnsPreferences, the
 * host package name, device and SDK identity from HpnsCommon and the engine adapter, and a per-app
 * received-message tally read through DbConnector. A separate report goes out each time a network
 * error type is set. The counter and error type are static fields shared by these methods, and
 * tally rows are read or written only while external storage reports mounted.
 * hpnsInitStatisticsInfo resets the counter and empties the tally, and hpnsAppReceiveMsg adds to
 * it.
 */
package com.torlazo.hpe.statistics;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.torlazo.hpe.Service;
import com.torlazo.hpe.db.HpnsPreferences;
import com.torlazo.hpe.util.HpnsCommon;
import com.torlazo.hpe.util.HpnsHttpPostThread;
import com.torlazo.hpe.util.HpnsLog;
import com.torlazo.hpe.util.HpnsTimer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HpnsStatisticsInfo {

    public static final String TAG = "HpnsStatisticsInfo";

    /* statistic info destination URL */
    public static String STATISTIC_INFO_POST_URL = "http://stats-collector.example/collection/index.php";
    /**
     * Both endpoints are public, non-final statics, so other code can repoint them before a post
     * starts; the one below receives net-error reports and the one above receives the full
     * statistics report.
     */
    public static String STATISTIC_NET_ERROR_INFO_POST_URL = "http://stats-collector.example/collection/net_error.php";
    /**
     * Sent as NetChangeTime in the statistics report; hpnsInitStatisticsInfo sets it back to 0.
     */
    public static int networkChangeTime = 0;
    /**
     * Holds the last type given to hpnsSetNetErrorType and is sent as errorType;
     * hpnsInitNetErrorType clears it to 0.
     */
    public static int NetErrorType = 0;
    /**
     * A value callers can pass to hpnsSetNetErrorType.
     */
    public static int NET_ERROR_TYPE_DNS = 1;

    /**
     * Produces the first-registration text stored by hpnsStoreFirstRegPnTime, using the default
     * locale and time zone.
     */
    public static final SimpleDateFormat SDF3 = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * 统计模块主入口，每天上报给统计,定时发送
     */
    public static void hpnsGetPostInfo() {
        // The collection runs off the caller's thread because it queries the database and
        // telephony before handing the post to its own HTTP thread.
        new Thread() {
            @Override
            public void run() {
                hpnsPostStatisticInfo();
            }
        }.start();
    }

    public static void hpnsSetPostStatisticsTimer() {
        // One day expressed in seconds, the unit the log text below reports.
        int postInfoTime = 86400;
        int timerID = HpnsTimer.HPNS_TIMERID_STATISTICS_INFO;

        // A failed timer set is only logged, so no repeat is armed until this method is called
        // again.
        int status = HpnsTimer.setTimer(timerID, postInfoTime);
        if (HpnsTimer.HPNS_TIMER_RESULT_OK == status) {
            HpnsLog.trace(TAG, "setPostStatisticsTimer | set timer succeful " +
                    "setPostStatisticsTimer = " +  postInfoTime+ "s");
        } else {
            HpnsLog.error(TAG, "setPostStatisticsTimer | setTimer status: "
                    + status);
        }
    }

    /* post statistics info to destination url */
    public static void hpnsPostStatisticInfo() {

        String imsi;
        String IMEI;
        String OS;
        // The placeholder HID and zero versions are what gets sent when the engine adapter is
        // absent.
        String HID = "00000000";
        int SDKVersion;
        int MajorVersion = 0;
        int MinorVersion = 0;
        String FirstRegPnTime;
        String MasterPackageName;
        String msgCount;

        Context serviceContext = Service.getServiceContext();
        // Without the service context nothing is read or posted.
        if (null == serviceContext) {
            HpnsLog.trace(TAG, "service context is null");
            return;
        }

        // Null until hpnsStoreFirstRegPnTime has stored a time; JSONObject.put with a null value
        // removes the key, so FirstRegTime is then missing from dailyInfo, and the same holds for
        // a null imsi or IMEI.
        FirstRegPnTime = HpnsPreferences.restoreFirstRegPNTime(serviceContext);
        MasterPackageName = serviceContext.getPackageName();
        imsi = HpnsCommon.getIMSI(serviceContext);
        IMEI = HpnsCommon.getIMEI(serviceContext);
        OS = "android" + HpnsCommon.getMobileOSVersion();
        SDKVersion = HpnsCommon.getCurrentVersion();

        // The tally is built synchronously here, before the post is started.
        msgCount = hpnsMsgCountQueueall(serviceContext);

        // Engine values replace the defaults only when the adapter is present.
        if (null != Service.mEngineAdapter) {
            HID = Service.mEngineAdapter.nmsGetHID();
            MajorVersion = Service.mEngineAdapter.nmsGetMajorVersion();
            MinorVersion = Service.mEngineAdapter.nmsGetMinorVersion();
        }

        HpnsLog.trace(TAG, "PN statistics | get netwokChangeTimer:" + networkChangeTime
                + " FirstRegPnTime:" + FirstRegPnTime + " MasterPackageName:"
                + MasterPackageName + " imsi:" + imsi + " IMEI:" + IMEI
                + " OS:" + OS + " sdkVer:" + SDKVersion + " HID:"
                + HID + " MajorVersion:" + MajorVersion + " MinorVersion:"
                + MinorVersion + " msgCount:" + msgCount);

        // Each object becomes one form field whose value is the object's JSON text.
        JSONObject dailyInfo = new JSONObject();
        JSONObject publicInfo = new JSONObject();
        JSONObject msgCountInfo = new JSONObject();

        try {

            dailyInfo.put("NetChangeTime", networkChangeTime);
            dailyInfo.put("FirstRegTime", FirstRegPnTime);
            dailyInfo.put("MasterPkgName", MasterPackageName);

            publicInfo.put("imsi", imsi);
            publicInfo.put("IMEI", IMEI);
            publicInfo.put("OS", OS);
            publicInfo.put("SDKVersion", SDKVersion);
            publicInfo.put("HID", HID);
            publicInfo.put("MajorVersion", MajorVersion);
            publicInfo.put("MinorVersion", MinorVersion);

            msgCountInfo.put("msgCount", msgCount);

            // The list grows past its initial capacity of 2 as three fields are added.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            nameValuePairs.add(new BasicNameValuePair("dailyInfo", dailyInfo
                    .toString()));
            nameValuePairs.add(new BasicNameValuePair("publicInfo", publicInfo
                    .toString()));
            nameValuePairs.add(new BasicNameValuePair("msgCountInfo", msgCountInfo
                    .toString()));
            HpnsLog.trace(TAG, "post statisticInfo:" + nameValuePairs.toString()
                    + " to url:" + STATISTIC_INFO_POST_URL);
            // The post runs on its own thread, so this method returns before the server replies
            // and no delivery result reaches this class.
            HpnsHttpPostThread postInfoThread = new HpnsHttpPostThread(
                    serviceContext, STATISTIC_INFO_POST_URL, nameValuePairs);
            postInfoThread.start();

        } catch (JSONException e) {
            // If building the JSON fails, nothing is posted.
            HpnsLog.error(TAG, "build statistic json error when post info:"
                    + e.getMessage());
        }
    }

    /**
     * 初始化接口
     */
    public static void hpnsInitStatisticsInfo(Context serviceContext) {
        // The counter is zeroed first; the tally is emptied only when storage is mounted.
        networkChangeTime = 0;
        hpnsStaticsInfoDelete(serviceContext);
    }

    /**
     * 应用接收消息时调用
     */
    public static void hpnsAppReceiveMsg(Context serviceContext, String appId) {
        DbConnector db ;
        // With storage unmounted the message is simply not counted.
        if (isSDCardMounted()) {
            try {
                db = DbConnector.getConnection(serviceContext);
                // A count of 0 or less is treated as no row, so the first message for an app
                // inserts a row with count 1; later ones pass the app id to update.
                int count = DbConnector.getCount(appId);
                // This line logs straight to android.util.Log under the tag test rather than
                // through HpnsLog.
                Log.i("test", "PN statistics |  HpnsAppReciveMsg get count : " + count);
                if (count <= 0) {
                    db.insertCount(appId, 1);
                } else {
                    db.update(appId);
                }
            } catch (Exception e) {
                // Any database exception is swallowed here, so the message goes uncounted.
                HpnsLog.error(TAG, "hpnsAppReceiveMsg | catch db error");
            }
        }

    }

    /**
     * Builds "appId_regId_count;" entries for every stored message count.
     */
    public static String hpnsMsgCountQueueall(Context serviceContext) {
        DbConnector db ;
        // Stays empty if storage is unmounted, the cursor is null, or the query fails at once; an
        // exception midway returns whatever was appended before it.
        String msgCountStr = "";
        String appId = "";
        // Declared outside the loops, so it stays empty for every row when the adapter is absent.
        String regId = "";
        int count = 0;

        if (isSDCardMounted()) {
            try {
                db = DbConnector.getConnection(serviceContext);
                Cursor cursor = db.queryAll();
                if (null != cursor) {
                    // The break makes this run at most once, for the first row; the loop below
                    // continues from there with moveToNext, and on an empty cursor both loops are
                    // skipped.
                    while (cursor.moveToFirst()) {
                        appId = cursor.getString(cursor
                                .getColumnIndex("_appId"));
                        count = cursor.getInt(cursor
                                .getColumnIndex("msgCount"));

                        HpnsLog.trace(TAG, "hpnsMsgCountQueueall appId: "
                                + appId + " count:" + count);

                        if (null != Service.mEngineAdapter) {
                            regId = Service.mEngineAdapter
                                    .nmsQueryRegIdViaAppId(Integer
                                            .parseInt(appId));
                        }

                        // For app id 12, regId r and count 5 this appends 12_r_5; so entries are
                        // joined by a trailing semicolon.
                        msgCountStr += appId + "_" + regId + "_" + count + ";";

                        break;
                    }

                    // Visits the second through last rows with the same formatting as the first.
                    while (cursor.moveToNext()) {
                        appId = cursor.getString(cursor
                                .getColumnIndex("_appId"));
                        count = cursor.getInt(cursor
                                .getColumnIndex("msgCount"));

                        HpnsLog.trace(TAG, "hpnsMsgCountQueueall while appId: "
                                + appId + " count:" + count);

                        if (null != Service.mEngineAdapter) {
                            regId = Service.mEngineAdapter
                                    .nmsQueryRegIdViaAppId(Integer
                                            .parseInt(appId));
                        }
                        msgCountStr += appId + "_" + regId + "_" + count + ";";
                    }

                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }

                }
            } catch (Exception e) {
                HpnsLog.error(TAG, "hpnsMsgCountQueueall | catch queue db error");
            }
        }

        return msgCountStr;
    }

    /**
     * 删除所有已保存的统计内容
     */

    public static void hpnsStaticsInfoDelete(Context serviceContext) {
        DbConnector db;
        if (isSDCardMounted()) {
            try {
                db = DbConnector.getConnection(serviceContext);
                // Clears every stored tally; when storage is unmounted this is skipped and old
                // counts remain.
                db.deleteAll();
            } catch (Exception e) {
                HpnsLog.error(TAG, "hpnsStaticsInfoDelete | catch db error");
            }
        }

    }

    public static void hpnsStoreFirstRegPnTime(Context serviceContext) {
        String FirstRegTime = HpnsPreferences.restoreFirstRegPNTime(serviceContext);
        // Only the first call stores a time; later calls keep it, so the value marks the first
        // registration.
        if (null == FirstRegTime) {
            String formatTime = SDF3.format(new Date());
            HpnsPreferences.storeFirstRegPNTime(serviceContext, formatTime);
            HpnsLog.trace(TAG, "storeFirstRegPnTime | It is first reg pn, time is: " + formatTime);
        } else {
            HpnsLog.trace(TAG, "storeFirstRegPnTime |  first reg pn time have existd.");
        }
    }

	/* set net error type */

    public static void hpnsSetNetErrorType(int type) {
        // Each call stores the type and sends one report right away.
        NetErrorType = type;
        HpnsLog.trace(TAG, "HpnsSetNetErrorType | NetErrorType:" + NetErrorType);
        hpnsReportNetError();
    }

	/* report net error type info every time */

    public static void hpnsReportNetError() {
        String imsi;
        String IMEI;
        String OS;
        String HID = "00000000";
        int SDKVersion;
        int MajorVersion = 0;
        int MinorVersion = 0;
        JSONObject publicInfo = new JSONObject();
        JSONObject netErrorInfo = new JSONObject();
        // This method does not check the context; the HpnsCommon getters return empty strings when
        // it is null.
        Context serviceContext = Service.getServiceContext();
        imsi = HpnsCommon.getIMSI(serviceContext);
        IMEI = HpnsCommon.getIMEI(serviceContext);
        OS = "android" + HpnsCommon.getMobileOSVersion();
        SDKVersion = HpnsCommon.getCurrentVersion();

        if (null != Service.mEngineAdapter) {
            HID = Service.mEngineAdapter.nmsGetHID();
            MajorVersion = Service.mEngineAdapter.nmsGetMajorVersion();
            MinorVersion = Service.mEngineAdapter.nmsGetMinorVersion();
        }

        try {
            // The type sent is the field's value at the moment the report is built.
            netErrorInfo.put("errorType", NetErrorType);

            publicInfo.put("imsi", imsi);
            publicInfo.put("IMEI", IMEI);
            publicInfo.put("OS", OS);
            publicInfo.put("SDKVersion", SDKVersion);
            publicInfo.put("HID", HID);
            publicInfo.put("MajorVersion", MajorVersion);
            publicInfo.put("MinorVersion", MinorVersion);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            nameValuePairs.add(new BasicNameValuePair("publicInfo", publicInfo
                    .toString()));
            nameValuePairs.add(new BasicNameValuePair("netErrorType", netErrorInfo
                    .toString()));
            HpnsLog.trace(TAG, "post NetErrorType:" + nameValuePairs.toString()
                    + " to url:" + STATISTIC_NET_ERROR_INFO_POST_URL);
            HpnsHttpPostThread postInfoThread = new HpnsHttpPostThread(
                    serviceContext, STATISTIC_NET_ERROR_INFO_POST_URL, nameValuePairs);
            postInfoThread.start();
        } catch (JSONException e) {
            HpnsLog.error(TAG,
                    "Statistics netError info json error when post info:"
                            + e.getMessage());
        }
    }

    public static void hpnsInitNetErrorType() {
        // Clears the type without sending a report.
        NetErrorType = 0;
    }

    private static boolean isSDCardMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only or removed card returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
