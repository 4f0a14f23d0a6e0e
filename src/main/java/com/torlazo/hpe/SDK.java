/*
 * Static entry points an app calls to drive the push service: register and unregister with the
 * push server, make sure a push service is running, force a network-state refresh, record a
 * received message, and point the engine at a given server. Register, unregister and the CHECK
 * request are each sent with startService. Each goes to the package chosen by servicePackage,
 * which is the master package stored in HpnsPreferences or else the app's own. manualRefresh and
 * setServiceIp talk directly to the static Service.mEngineAdapter and act only while it is
 * non-null. When it is null, setServiceIp stages its values in Service's static fields, starts the
 * service and tries once more 12 seconds later.
 */
package com.torlazo.hpe;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.torlazo.hpe.config.HpnsConst;
import com.torlazo.hpe.db.HpnsPreferences;
import com.torlazo.hpe.receiver.HpnsNetworkStateReceiver;
import com.torlazo.hpe.statistics.HpnsStatisticsInfo;
import com.torlazo.hpe.util.HpnsCommon;
import com.torlazo.hpe.util.HpnsLog;

public class SDK {    
    public final static String TAG = "HpnsSDK";
    
    //error code
    public final static int HPNS_CODE_SERVICE_NOT_AVAILABLE = 100;
    public final static int HPNS_CODE_TOO_MANY_REGISTRATIONS = 101;
    public final static int HPNS_CODE_INVALID_DATA_CONNECTION = 102;
    public final static int HPNS_CODE_LAST_MSG_ON_PROCESSING = 103;
    public final static int HPNS_CODE_SYSTEM_ERROR = 104;    
    public final static int HPNS_CODE_PUSH_NOTIFICATION_SUSPEND = 105;   

    public final static int HPNS_CODE_INVALID_APPID = 151;
    public final static int HPNS_CODE_INVALID_SENDER = 152;
    
    /**
     * Sent as the VERSION extra of the CHECK intent built by checkMasterIntent.
     */
    public static final int mCurrentVersion = 8;//current hpns version
    
    //向pushserver注册
    public static void onRegister(Context context) {
        // The preconditions (context, package name, appId above zero, non-empty accountId) are
        // checked in this order. The first failure logs and returns, so no REGISTER intent is
        // sent.
        if (context == null) {
            HpnsLog.error(TAG, "onRegister | context is null!");
            return;
        }
        //get packagename
        String pkgName = context.getPackageName();
        if (TextUtils.isEmpty(pkgName)) {
            HpnsLog.error(TAG, "onRegister | pkgName is empty!");
            return;
        }
        //get appId
        int appId = HpnsCommon.getAppId(context);
        if (appId <= 0) {
            HpnsLog.error(TAG, "onRegister | appId <= 0!");
            return;
        }
        //get accountId
        String accountId = HpnsCommon.getAccountId(context);
        if (TextUtils.isEmpty(accountId)) {
            HpnsLog.error(TAG, "onRegister | accountId is empty!");
            return;
        }
        //初始化一个注册的intent
        Intent registerIntent = new Intent("com.hpns.android.intent.REGISTER");
        // An immutable PendingIntent for this app's own Service class travels under the APP extra,
        // next to the package name, appId and accountId.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, Service.class), PendingIntent.FLAG_IMMUTABLE);
        registerIntent.putExtra(HpnsConst.APP, pendingIntent);
        registerIntent.putExtra(HpnsConst.PACKAGE_NAME, pkgName);
        registerIntent.putExtra(HpnsConst.APP_ID, appId);
        registerIntent.putExtra(HpnsConst.ACCOUNT_ID, accountId);
        // setPackage makes the service intent target one package, as Android requires for
        // startService from API 21 on; without it the call throws. The package is the stored
        // master or, failing that, this app.
        registerIntent.setPackage(servicePackage(context));
        //注册
        context.startService(registerIntent); 
        HpnsLog.trace(TAG, "onRegister | " + context.getPackageName() + " package startService, action=" + "com.hpns.android.intent.REGISTER");
    }
    
    //向pushserver反注册
    public static void onUnregister(Context context) {
        // Same checks in the same order as onRegister. Here the APP extra is a broadcast
        // PendingIntent and the action string comes from HpnsConst.
        if (context == null) {
            HpnsLog.error(TAG, "onUnregister | context is null!");
            return;
        }        
        //get packagename
        String pkgName = context.getPackageName();
        if (TextUtils.isEmpty(pkgName)) {
            HpnsLog.error(TAG, "onUnregister | pkgName is empty!");
            return;
        }
        //get appId
        int appId = HpnsCommon.getAppId(context);
        if (appId <= 0) {
            HpnsLog.error(TAG, "onUnregister | appId <= 0!");
            return;
        }
        //get accountId
        String accountId = HpnsCommon.getAccountId(context);
        if (TextUtils.isEmpty(accountId)) {
            HpnsLog.error(TAG, "onUnregister | accountId is empty!");
            return;
        }
        //初始化一个反注册的intent
        Intent unregisterIntent = new Intent(HpnsConst.HPNS_ACTION_UNREGISTRATION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(""), PendingIntent.FLAG_IMMUTABLE);
        unregisterIntent.putExtra(HpnsConst.APP, pendingIntent);
        unregisterIntent.putExtra(HpnsConst.PACKAGE_NAME, pkgName);
        unregisterIntent.putExtra(HpnsConst.APP_ID, appId);
        unregisterIntent.putExtra(HpnsConst.ACCOUNT_ID, accountId);
        unregisterIntent.setPackage(servicePackage(context));
        //反注册
        context.startService(unregisterIntent); 
        HpnsLog.trace(TAG, "onUnregister | " + context.getPackageName() + " package startService, action=" + HpnsConst.HPNS_ACTION_UNREGISTRATION);        
    }

    
    //检测hpns服务运行状态，按需拉起Master
    public static void startService(Context context) {
        if (context == null) {
            HpnsLog.error(TAG, "startService | context is null!");
            return;
        }
        //检测hpns是否已经运行了(master/slaver)
        int type = Service.hasRunningService(context);
        HpnsLog.trace(TAG, "startService | HpnsService info: " + type);
        switch (type) {
            // Nothing running: send CHECK so the target package can look for a master.
            case Service.SERVICE_INFO_NO_RUNNING: {
                //检测本地的master
                checkMasterIntent(context);
            } break;
            case Service.SERVICE_INFO_CURRENT_RUNNING: {
              //无需处理，直接返回
            } break;
            // Another package runs the service. This case alone adds the HpnsCommon call after the
            // CHECK intent.
            case Service.SERVICE_INFO_OTHER_RUNNING: {
                //检测本地的master
                checkMasterIntent(context);
                HpnsCommon.checkLowerMasterIntent(context);
            } break;
            default: {
                HpnsLog.error(TAG, "startService | HpnsService check failure!");
                return;
            }
        }
    }
    
    public static void manualRefresh(Context context){
    	if(context == null) {
    		HpnsLog.error(TAG,"manuleRefresh | context is null!");
    		return;
    	}
        // Both branches build state << TAG_BIT_SHIFT | TAG_MANUAL, and only the state differs. It
        // is CONNECTED when isNetworkActive returned true, otherwise DISCONNECT.
        boolean isNetConnected = HpnsCommon.isNetworkActive(context);
        HpnsCommon.isWifiConnected(context);
        int flag = HpnsNetworkStateReceiver.HPNS_NETWORK_DISCONNECT;
        if (isNetConnected) {
            flag = HpnsNetworkStateReceiver.HPNS_NETWORK_CONNECTED;//net connected
            flag = flag << HpnsNetworkStateReceiver.TAG_BIT_SHIFT;
            flag = flag | HpnsNetworkStateReceiver.TAG_MANUAL;
        } else {
            //no net
            flag = flag << HpnsNetworkStateReceiver.TAG_BIT_SHIFT;
            flag = flag | HpnsNetworkStateReceiver.TAG_MANUAL;
        }
        HpnsLog.trace(TAG, "manuleRefresh | flag==" + flag);
        
        // When the static engine handle is null, the refresh is dropped, not queued.
        if (Service.mEngineAdapter != null) {
            Service.mEngineAdapter.nmsProcessNetworkStatechanged(flag);
        	HpnsLog.trace(TAG, "manuleRefresh | suceesful");
        } else {
            HpnsLog.error(TAG, "manuleRefresh | Service.mEngineAdapter == null ");
        }	
    }
    
    /**
     * No null check here; context and appId go straight to the statistics recorder.
     */
    public static void appReceiveOneMsg(Context context, String appId){
    	//add statistics info
        HpnsStatisticsInfo.hpnsAppReceiveMsg(context, appId);
    	
    }
    
    //internal private function………………
    //the master package kept for registering hpns, else this app's own
    private static String servicePackage(Context context) {
        // A null or empty stored master name falls back to the caller's own package. Until a
        // master is stored, register, unregister and CHECK intents all go to this app.
        String master = HpnsPreferences.restoreMasterPackageName(context);
        return TextUtils.isEmpty(master) ? context.getPackageName() : master;
    }

    /**
     * CHECK carries the caller's package and mCurrentVersion and goes to the same package choice
     * as register and unregister.
     */
    private static void checkMasterIntent(Context context) {
        if (context == null) {
            HpnsLog.error(TAG, "checkMasterIntent | context is null!");
            return;
        }
        //start service to check master
        Intent intentCheck = new Intent("com.hpns.android.intent.CHECK");
        intentCheck.putExtra(HpnsConst.PACKAGE_NAME, context.getPackageName());
        intentCheck.putExtra(HpnsConst.VERSION, mCurrentVersion);
        intentCheck.setPackage(servicePackage(context));
        context.startService(intentCheck);
        HpnsLog.trace(TAG, context, "checkMasterIntent | startService, action=com.hpns.android.intent.CHECK");
    }
    
    //通知hpe底层去连接指定的服务器地址
    public static void setServiceIp(Context context, String dns, String ip, int port, int port_num, int tcpPort) {
        if (context == null) {
            HpnsLog.error(TAG, "setServiceIp | context is null!");
            return;
        }
        
        HpnsLog.trace(TAG, "setServiceIp, dns=" + dns 
        		+ ",newIp=" + ip + "port=" + port + "num=" + port_num
        		+ "tcpport=" + tcpPort);
		// With the engine up, the new server details are applied at once and nothing is staged.
		if(Service.mEngineAdapter != null)
		{
			HpnsLog.trace(TAG, "Service is running .......");
			Service.mEngineAdapter.nmsRestPushSeverInfo(dns,ip, port, port_num, tcpPort);
		}
		else
		{
			HpnsLog.trace(TAG, "Service is not running .......");
	    	// Otherwise the values are staged in Service's static fields and the service is
	    	// started. A second setServiceIp before the delay fires overwrites them, and the
	    	// delayed task applies whatever is stored at that moment.
	    	Service.hpnsDnsName = dns;
	    	Service.hpnsNewIpStr = ip;
	    	Service.hpnsNewTcpPort = tcpPort;
	    	Service.hpnsStartUdpPort = port;
	    	Service.hpnsUdpPortNum = port_num;
	    	
			startService(context);
			// new Handler() binds to the calling thread's Looper, so this method must run on a
			// thread that has one, such as the main thread; otherwise the constructor throws.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
			    public void run() {
			    	// Only one check after 12,000 ms: if the engine is still null then, the staged
			    	// values are not applied here and no retry is scheduled.
			    	if(Service.mEngineAdapter != null){
			    		HpnsLog.trace(TAG,
					            "After 12s, service is running, mEngineAdapter is not null,reset push server");
				    	Service.mEngineAdapter.nmsRestPushSeverInfo(Service.hpnsDnsName,
				    			Service.hpnsNewIpStr,
				    			Service.hpnsStartUdpPort, Service.hpnsUdpPortNum, Service.hpnsNewTcpPort);
			    	}
			   }
			}, 12*1000);		
			
		}
    }    
}
