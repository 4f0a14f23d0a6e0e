/*
 * Runs a long-lived push service that funnels all of its work through one background handler
 * thread. Start intents from client apps and acks or messages reported by the engine adapter are
 * both queued as Messages and dispatched by ServiceHandler. Incoming actions settle which package
 * hosts the master service, register or unregister an appId with the engine, or schedule a
 * reconnect broadcast. Engine results are routed to the package recorded for their appId and
 * broadcast under that package's MESSAGE permission. Static context, handler and engine fields let
 * static senders reach the running instance, so they only work after onCreate.
 */
package com.torlazo.hpe;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.torlazo.hpe.db.HpnsPreferences;
import com.torlazo.hpe.jni.HpnsEngineAdapter;
import com.torlazo.hpe.receiver.HpnsMediaStateReceiver;
import com.torlazo.hpe.receiver.HpnsNetworkStateReceiver;
import com.torlazo.hpe.receiver.HpnsPostRspReceiver;
import com.torlazo.hpe.statistics.HpnsStatisticsInfo;
import com.torlazo.hpe.struct.SHpnsRegInfo;
import com.torlazo.hpe.util.HpnsCommon;
import com.torlazo.hpe.util.HpnsHttpPostThread;
import com.torlazo.hpe.util.HpnsLog;
import com.torlazo.hpe.util.HpnsRecordRegInfo;
import com.torlazo.hpe.util.HpnsTimer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Works like an IntentService built by hand: onStartCommand only enqueues, and all processing runs
 * serially on the looper created in onCreate.
 */
public class Service extends android.app.Service {

	public static final String TAG = "HpnsService";
	/**
	 * Must equal this class's fully qualified name, because hasRunningService matches running
	 * services by comparing their class name to this string.
	 */
	public static final String ServiceName = "com.torlazo.hpe.Service";

	/**
	 * msg define
	 */
	public static final String ACTION_CHECK = "com.hpns.android.intent.CHECK";
	/**
	 * Actions accepted by onHandleIntent; any other action makes the service stop itself.
	 */
	public static final String ACTION_REGISTER = "com.hpns.android.intent.REGISTER";
	public static final String ACTION_UNREGISTER = "com.hpns.android.intent.UNREGISTER";
	public static final String ACTION_RECONNECT = "com.hpns.android.intent.RECONNECT";

	/**
	 * inner msg define
	 */
	public static final int HPNS_INTERNAL_MSG = 1;
	/**
	 * HPNS_EXTERNAL_MSG and HPNS_REQUEST_TOKEN_ACK share the value 2 without clashing, since the
	 * first is checked in msg.what and the second in msg.arg1.
	 */
	public static final int HPNS_EXTERNAL_MSG = 2;
	public static final int HPNS_REQUEST_TOKEN_ACK = 2;
	public static final int HPNS_NEW_MESSAGE = 4;

	/**
	 * FLAG define
	 */
	public static final int SERVICE_INFO_ERROR = -1;
	/**
	 * Return values of hasRunningService.
	 */
	public static final int SERVICE_INFO_NO_RUNNING = 0;
	public static final int SERVICE_INFO_CURRENT_RUNNING = 1;
	public static final int SERVICE_INFO_OTHER_RUNNING = 2;

	/**
	 * For these two appIds, results and messages are recorded or processed but never broadcast to
	 * an app.
	 */
	public static final int OLD_RICHPUSH_APP_ID = 1073938516;
	public static final int NEW_RICHPUSH_APP_ID = 1074136085;

	/**
	 * Endpoint for the one-time app info post made by reqPostAppInfo.
	 */
	public static String URL_APP_INFO = "http://push-server.example/hpns/advertisement/postsdkinfo.php";

	/**
	 * Application context, set in onCreate and read by the static helpers; it stays null until the
	 * first onCreate.
	 */
	private static Context mContext;
	/**
	 * Written in onCreate and read in onDestroy to quit the worker thread.
	 */
	private volatile Looper mServiceLooper;
	/**
	 * Static so sendRequestAckMsg and sendMsgInfoMsg can queue work without an instance; each
	 * onCreate replaces it.
	 */
	private static ServiceHandler mServiceHandler;
	private String mName;
	/**
	 * Counts constructed instances and only serves to make thread names distinct.
	 */
	private static int mCounter = 0;
	/**
	 * Once true, ServiceHandler drops every message. onDestroy sets it, and so does
	 * checkMasterService when another package takes over.
	 */
	private boolean mIsDestroy;

	private HpnsNetworkStateReceiver mNetworkStateReceiver;
	private HpnsMediaStateReceiver mMediaStateReceiver;
	private HpnsPostRspReceiver mPostRspReceiver;

	// server dns name
	public static String hpnsDnsName = "";

	// new server ip
	public static String hpnsNewIpStr = "";
	// server udp port info
	public static int hpnsStartUdpPort = 0;
	public static int hpnsUdpPortNum = 0;
	// server tcp port info
	public static int hpnsNewTcpPort = 0;
	// engine adapter
	public static HpnsEngineAdapter mEngineAdapter = null;

	private int HpnsSvnNum = 0;

	/**
	 * Runs on the worker looper. msg.what chooses between engine-originated messages (internal)
	 * and start intents (external).
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			if (msg == null) {
				HpnsLog.error(TAG,
						"ServiceHandler | handleMessage: msg is null!");
				return;
			}

			// Covers messages still in the queue after checkMasterService handed over the master
			// role but before the service is torn down.
			if (mIsDestroy) {
				HpnsLog.trace(TAG, mContext,
						"ServiceHandler | the Service is destroyed, ignore this req("
								+ msg.what + ")");
				return;
			}

			HpnsLog.trace(TAG, "ServiceHandler | handleMessage: " + msg.what);
			switch (msg.what) {
			case HPNS_INTERNAL_MSG: {
				onHandleInternalMsg(msg);
				break;
			}
			case HPNS_EXTERNAL_MSG: {
				onHandleIntent((Intent) msg.obj);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * The name only labels the worker thread created in onCreate.
	 */
	public Service(String name) {
		super();
		mName = getName(name);
	}

	/**
	 * Android instantiates services through a no-argument constructor, so this is the one the
	 * system uses.
	 */
	public Service() {
		this("DynamicThreadId");
	}

	private static String getName(String name) {
		// For example, the first instance built by the default constructor gets
		// "HPNService-DynamicThreadId-1", and the next one gets suffix 2.
		String result = "HPNService-" + name + "-" + (++mCounter);
		HpnsLog.trace(TAG, "Intent service name: " + result);
		return result;
	}

	public static Context getServiceContext() {
		return mContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context is kept instead of the service itself, so the static field does
		// not hold on to the service object.
		mContext = getApplicationContext();
		HpnsLog.trace(TAG, mContext, "service onCreate");

		// This thread hosts every later step: startup initialisation, intent handling, engine
		// callbacks and delayed runnables.
		HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		// Startup is posted before onStartCommand can enqueue anything, and the queue is FIFO. So
		// the engine and receivers exist before the first intent is handled.
		mServiceHandler.post(new Runnable() {

			@Override
			public void run() {
				HpnsLog.init(mContext);
				HpnsRecordRegInfo.regInfoLogInit();
				// May install a process-wide crash handler, depending on the manifest metadata
				// read in getException.
				Service.this.getException(mContext);

				/** enable this service component */
				Service.enableService(mContext);

				// The engine must exist before intents are processed, because registration paths
				// return early when mEngineAdapter is null.
				mEngineAdapter = new HpnsEngineAdapter(mContext);
				mEngineAdapter.nmSystemInit();

				/** registor some receivers */
				regNetworkStateReceiver();
				regMediaStateReceiver();
				regPostRspReceiver();

				/** statistics the info */
				HpnsStatistics(mContext, mServiceHandler);
				mIsDestroy = false;

				HpnsLog.trace(TAG, "PN svn number is: " + HpnsSvnNum
						+ ",SDK ver: " + HpnsCommon.getCurrentVersion());
			}
		});
	}

	/**
	 * Records the first registration time, arms the periodic statistics timer, and makes one extra
	 * post 10000 ms (10 s) after startup on the worker thread.
	 */
	private static void HpnsStatistics(Context context, ServiceHandler handler) {
		HpnsLog.trace(TAG, "HpnsStatistics | service start and statistics info");
		HpnsStatisticsInfo.hpnsStoreFirstRegPnTime(context);
		HpnsStatisticsInfo.hpnsSetPostStatisticsTimer();
		handler.postDelayed(new Runnable() {
			public void run() {
				HpnsStatisticsInfo.hpnsPostStatisticInfo();
			}
		}, 10000);
	}

	/**
	 * Queues an engine ack for doRegistrationFromEngine. The "mailId" key must match the one
	 * onHandleInternalMsg reads back, and regInfo travels as a Serializable inside the Bundle.
	 */
	public static void sendRequestAckMsg(SHpnsRegInfo regInfo) {
		if (null == regInfo) {
			HpnsLog.error(TAG, mContext,
					"sendRequestAckMsg | regInfo is null!");
			return;
		}

		if (mServiceHandler == null) {
			HpnsLog.error(TAG, mContext, "mServiceHandler is null!");
			return;
		}

		// Errors while building or sending the message are logged, not propagated to the caller.
		try {
			Message msg = mServiceHandler.obtainMessage();
			msg.what = Service.HPNS_INTERNAL_MSG;
			msg.arg1 = Service.HPNS_REQUEST_TOKEN_ACK;
			Bundle bundle = new Bundle();
			bundle.putSerializable("mailId", regInfo);
			msg.setData(bundle);
			mServiceHandler.sendMessage(msg);

		} catch (Exception e) {
			HpnsLog.nmsGetStackTrace(e);
		}

	}

	/**
	 * Same handoff as sendRequestAckMsg, but arg1 routes the info to doMessageFromEngine.
	 */
	public static void sendMsgInfoMsg(SHpnsRegInfo regInfo) {
		if (null == regInfo) {
			HpnsLog.error(TAG, mContext,
					"sendMsgInfoMsg | regInfo is null!");
			return;
		}

		if (mServiceHandler == null) {
			HpnsLog.error(TAG, mContext, "sendMsgInfoMsg is null!");
			return;
		}

		try {
			Message msg = mServiceHandler.obtainMessage();
			msg.what = Service.HPNS_INTERNAL_MSG;
			msg.arg1 = Service.HPNS_NEW_MESSAGE;
			Bundle bundle = new Bundle();
			bundle.putSerializable("mailId", regInfo);
			msg.setData(bundle);
			mServiceHandler.sendMessage(msg);

		} catch (Exception e) {
			HpnsLog.nmsGetStackTrace(e);
		}

	}

	/**
	 * Wraps the start intent in a message, so the main thread returns at once and onHandleIntent
	 * runs on the worker thread.
	 */
	public void onStart(Intent intent, int startId) {
		Message msg = mServiceHandler.obtainMessage();
		msg.what = Service.HPNS_EXTERNAL_MSG;
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_STICKY asks the system to recreate the service after it is killed. A restart may
		// deliver a null intent, which onHandleIntent rejects.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Quitting the looper discards queued messages and delayed runnables, such as a pending
		// reconnect, before the engine is torn down.
		mServiceLooper.quit();
		HpnsLog.trace(TAG, mContext, "onDestroy");

		mIsDestroy = true;
		// Engine shutdown happens before the field is cleared, so late readers see null instead of
		// a stopped adapter.
		mEngineAdapter.nmsSystemDestroy();
		mEngineAdapter = null;

		// unregister the receivers
		unRegNetworkStateReceiver();
		unRegMediaStateReceiver();
		unRegPostRspReceiver();

		// clean the timer
		try {
			// The timer receiver is a static field owned by HpnsTimer. It is unregistered here and
			// cleared so a later startup does not reuse a stale reference. Failures are only
			// logged.
			if (HpnsTimer.mReceiver != null) {
				mContext.unregisterReceiver(HpnsTimer.mReceiver);
				HpnsTimer.mReceiver = null;
			}
		} catch (Exception e) {
			HpnsLog.nmsPrintStackTrace(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only through start intents.
		return null;
	}

	private void onHandleInternalMsg(Message msg) {
		if (null == msg) {
			HpnsLog.error(TAG, mContext,
					"onHandleInternalMsg | msg is null!");
			return;
		}

		HpnsLog.trace(TAG, "onHandleInternalMsg | msgType:" + msg.arg1);
		// arg1 picks the handler. The SHpnsRegInfo always comes from the "mailId" Bundle key set
		// by the static senders.
		switch (msg.arg1) {
		case HPNS_REQUEST_TOKEN_ACK: {
			doRegistrationFromEngine((SHpnsRegInfo) msg.getData()
					.getSerializable("mailId"));
			break;
		}
		case HPNS_NEW_MESSAGE: {
			doMessageFromEngine((SHpnsRegInfo) msg.getData().getSerializable(
					"mailId"));
			break;
		}
		default: {
			HpnsLog.error(TAG, "onHandleInternalMsg | msg is UNKNOWN!");
			break;
		}
		}
	}

	/**
	 * Main process
	 * 
	 * @param intent
	 */
	protected void onHandleIntent(Intent intent) {

		// A sticky restart can deliver null here.
		if (null == intent) {
			HpnsLog.error(TAG, mContext, "onHandleIntent | Intent is null!");
			return;
		}

		String action = intent.getAction();
		if (TextUtils.isEmpty(action)) {
			HpnsLog.error(TAG, mContext, "onHandleIntent | Action is empty!");
			return;
		}

		HpnsLog.trace(TAG, mContext, "onHandleIntent | Service receive action="
				+ action);
		// CHECK settles the master role, REGISTER either checks lower masters or registers,
		// UNREGISTER goes to the engine, and RECONNECT schedules a broadcast.
		if (ACTION_CHECK.equals(action)) {
			/** check another master service */
			checkMasterService(intent.getExtras());
		} else if (ACTION_REGISTER.equals(action)) {
			Bundle extra = intent.getExtras();
			// A "checkmaster" extra equal to "yes" turns a REGISTER intent into a master check,
			// and no registration happens for it.
			String checkmasteryes = extra == null ? null : (String) extra
					.get("checkmaster");
			Log.i(TAG, "");

			if (checkmasteryes != null && checkmasteryes.equals("yes")) {
				HpnsCommon.checkLowerMasterIntent(mContext);
			} else {
				/** register with the engine */
				doRegister(intent.getExtras());
			}
		} else if (ACTION_UNREGISTER.equals(action)) {
			doUnregistration(intent.getExtras());
		} else if (ACTION_RECONNECT.equals(action)) {
			postDelayedReconnect(intent.getExtras());
		} else {
			HpnsLog.error(TAG, mContext,
					"onHandleIntent | Action is UNKNOWN, stopSelf");
			// Unknown actions stop the whole service, not just this request.
			stopSelf();
		}

	}

	/**
	 * check another master service
	 * 
	 * @param bundle
	 */
	private void checkMasterService(Bundle bundle) {

		// Compares the requester's "version" extra with this package's version. If the requester
		// is strictly higher, this package disables its component, stores the requester as master
		// and stops. Otherwise it answers with itself as master. Either outcome is announced
		// through the MASTERCHANGED broadcast.
		if (null == bundle) {
			HpnsLog.error(TAG, mContext,
					"checkMasterService | bundle is null!");
			return;
		}

		String targetPackageName = bundle.getString("packageName");
		if (TextUtils.isEmpty(targetPackageName)) {
			HpnsLog.error(TAG, mContext,
					"checkMasterService | targetPackageName is null!");
			return;
		}

		String currentPackageName = mContext.getPackageName();
		if (TextUtils.isEmpty(currentPackageName)) {
			HpnsLog.error(TAG, mContext,
					"checkMasterService | currentPackageName is null!");
			return;
		}

		// A package must never compete with itself, so its own CHECK requests end here without a
		// broadcast.
		if (targetPackageName.equals(currentPackageName)) {
			HpnsLog.error(TAG, mContext,
					"checkMasterService | ignore req from currentPackage");
			return;
		}

		Intent masterChangedIntent = new Intent(
				"com.hpns.android.intent.MASTERCHANGED");

		// Example: the requester sends version 5 and this package is at 3, so the requester wins.
		// At equal versions this package keeps the role.
		if (isNewVersion(bundle)) {
			HpnsLog.trace(TAG, mContext,
					"checkMasterService | targetPackage("
							+ targetPackageName
							+ ") has a new version("
							+ bundle.getInt("version")
							+ "), so disable current service("
							+ currentPackageName + "), and stop self.");

			/** disable current service */
			disableService(mContext);

			/** store anotherPackage as master package, for registering hpns */
			HpnsPreferences.storeMasterPackageName(mContext, targetPackageName);

			masterChangedIntent.putExtra("master", targetPackageName);
			masterChangedIntent.putExtra("version",
					bundle.getInt("version"));
			// Set before stopSelf so any messages still queued are dropped until onDestroy runs.
			mIsDestroy = true;
			stopSelf();

		} else {
			masterChangedIntent.putExtra("master", currentPackageName);
			masterChangedIntent.putExtra("version",
					HpnsCommon.getCurrentVersion());
		}

		mContext.sendBroadcast(masterChangedIntent);
		HpnsLog.trace(
				TAG,
				mContext,
				"checkMasterService | sendBroadcast, action=com.hpns.android.intent.MASTERCHANGED");
	}

	// send authentication req to engine
	private void sendAuthReqToEngine(int appId, String accountId) {

		// If the engine already holds a regId for the appId, it is returned to the app directly
		// with code 0 and no new auth request is made. The two special appIds get no broadcast in
		// that case. Otherwise the engine is asked to authenticate, and its ack arrives later via
		// sendRequestAckMsg.
		if (appId <= 0) {
			HpnsLog.error(TAG, "sendAuthReqToEngine | appId <= 0!");
			return;
		}

		if (TextUtils.isEmpty(accountId)) {
			HpnsLog.error(TAG, "sendAuthReqToEngine | accountId is empty!");
			return;
		}

		if (null == mEngineAdapter) {
			HpnsLog.error(TAG, "sendAuthReqToEngine | mEngineAdapter is null!");
			return;
		}

		String regId = mEngineAdapter.nmsQueryRegIdViaAppId(appId);
		if (TextUtils.isEmpty(regId)) {
			mEngineAdapter.nmsSendAuthReqToEngine(appId, accountId);
		} else {
			if (appId == OLD_RICHPUSH_APP_ID || appId == NEW_RICHPUSH_APP_ID) {
				return;
			}

			HpnsLog.trace(TAG,
					"sendAuthReqToEngine | query regId is not empty, so does not req engine.");
			regResult2App(appId, regId, 0,
					"com.hpns.android.intent.REGISTRATION");
		}
	}

	// Process the registration
	private void doRegister(Bundle bundle) {
		// The target package comes from the "packageName" extra or, failing that, from the target
		// package of the "app" PendingIntent. appId and accountId are required.
		if (null == bundle) {
			HpnsLog.error(TAG, mContext, "doRegister | bundle is null!");
			return;
		}

		String targetPackageName = (String) bundle.get("packageName");
		if (TextUtils.isEmpty(targetPackageName)) {
			PendingIntent app = (PendingIntent) bundle.get("app");
			if (app == null) {
				HpnsLog.error(TAG, mContext,
						"doRegister | targetPackageName is empty!");
				return;
			} else {
				targetPackageName = app.getTargetPackage();
				if (TextUtils.isEmpty(targetPackageName)) {
					HpnsLog.error(TAG, mContext,
							"doRegister | targetPackageName is empty!");
					return;
				}
			}
		}

		int appId = (Integer) bundle.get("appId");
		if (appId <= 0) {
			HpnsLog.error(TAG, mContext,
					"doRegister | appId(" + appId + "), is error!");
			return;
		}

		String accountId = (String) bundle.get("accountId");
		if (TextUtils.isEmpty(accountId)) {
			HpnsLog.error(TAG, mContext, "doRegister | accountId is empty!");
			return;
		}

		// An appId stays bound to the first package that registered it while that package is
		// installed. Example: if appId 7 is stored for package a, a request from package b is
		// refused, unless looking up a throws NameNotFoundException, in which case b takes the
		// appId over.
		String ownerPackageName = HpnsPreferences.restoreAppPackageName(mContext, appId);
		if (!TextUtils.isEmpty(ownerPackageName) && !ownerPackageName.equals(targetPackageName)) {
			try {
				mContext.getPackageManager().getPackageInfo(ownerPackageName, 0);
				HpnsLog.error(TAG, mContext, "doRegister | appId(" + appId
						+ ") belongs to " + ownerPackageName);
				return;
			} catch (PackageManager.NameNotFoundException e) {
				// the app that registered this appId is gone
			}
		}
		// Stored before the auth request, because regResult2App and doMessageFromEngine find the
		// receiving package only through this mapping.
		HpnsPreferences.storeAppPackageName(mContext, appId, targetPackageName);

		/** send authentication req to engine */
		sendAuthReqToEngine(appId, accountId);

		/** post the app info to the server */
		reqPostAppInfo(appId, targetPackageName);
	}

	// Process the unregistration
	private void doUnregistration(Bundle bundle) {
		// Validates the same extras as doRegister, then asks the engine to unregister. The
		// confirmation comes back as an HPNS_UNREG_ACK through doRegistrationFromEngine.
		if (null == bundle) {
			HpnsLog.error(TAG, mContext,
					"failed to process unreg beacause bundle is null!");
			return;
		}

		String targetPackageName = (String) bundle.get("packageName");
		if (TextUtils.isEmpty(targetPackageName)) {
			// get target package from PendingIntent
			PendingIntent app = (PendingIntent) bundle.get("app");
			if (app == null) {
				HpnsLog.error(TAG, mContext,
						"failed to process unreg beacause targetPackageName is empty!");
				return;
			} else {
				targetPackageName = app.getTargetPackage();
				if (TextUtils.isEmpty(targetPackageName)) {
					HpnsLog.error(TAG, mContext,
							"doRegister | targetPackageName is empty!");
					return;
				}
			}
		}

		int appId = (Integer) bundle.get("appId");
		if (appId <= 0) {
			HpnsLog.error(TAG, mContext,
					"failed to process unreg beacause appId(" + appId
							+ "), is error!");
			return;
		}

		String accountId = (String) bundle.get("accountId");
		if (TextUtils.isEmpty(accountId)) {
			HpnsLog.error(TAG, mContext, "doRegister | accountId is empty!");
			return;
		}

		if (null == mEngineAdapter) {
			HpnsLog.error(TAG,
					"failed to process unreg beacause mEngineAdapter is null!");
			return;
		}

		/** send accountId to engine */
		mEngineAdapter.nmsSendUnReqToEngine(appId, accountId);
	}

	/**
	 * Runs on the worker thread when the delay set in postDelayedReconnect expires. The broadcast
	 * carries no permission.
	 */
	private void notifyReconnect() {
		Intent intent = new Intent("com.hpns.android.intent.RECONNECT");
		mContext.sendBroadcast(intent);
		HpnsLog.trace(
				TAG,
				mContext,
				"notifyReconnect | sendBroadcast, action=com.hpns.android.intent.RECONNECT");
	}

	/**
	 * Acts only on RECONNECT requests naming this package. After "delayTime" seconds it broadcasts
	 * RECONNECT; a delay of 0 posts at once.
	 */
	private void postDelayedReconnect(Bundle bundle) {
		if (null == bundle) {
			HpnsLog.error(TAG, "postDelayedReconnect | bundle is null!");
			return;
		}

		String targetPackageName = bundle.getString("packageName");
		if (TextUtils.isEmpty(targetPackageName)) {
			HpnsLog.error(TAG, mContext,
					"postDelayedReconnect | targetPackageName is null!");
			return;
		}
		String currentPackageName = mContext.getPackageName();
		if (TextUtils.isEmpty(currentPackageName)) {
			HpnsLog.error(TAG, mContext,
					"postDelayedReconnect | currentPackageName is null!");
			return;
		}

		if (!targetPackageName.equals(currentPackageName)) {
			HpnsLog.trace(TAG, mContext,
					"postDelayedReconnect | targetPackage does not match currentPackage, "
							+ "so ignore req from current package");
			return;
		}

		// Read as an int but held as a long, so the seconds-to-milliseconds product cannot
		// overflow an int. Example: 30 becomes 30000 ms.
		long delayTime = bundle.getInt("delayTime");
		if (delayTime < 0) {
			HpnsLog.error(TAG, mContext,
					"postDelayedReconnect | delayTime < 0");
			return;
		}

		// The runnable is not cancelled separately; quitting the looper in onDestroy discards it.
		mServiceHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Service.this.notifyReconnect();
			}
		}, delayTime * 1000);

		HpnsLog.trace(
				TAG,
				mContext,
				"postDelayedReconnect | after " + delayTime
						+ "s notifyReconnect");
	}

	// Send the registration result to target app.
	private void regResult2App(int appId, String regId, int code, String action) {
		// Finds the package recorded for the appId and broadcasts the regId and code with the
		// action given by the caller. Only receivers holding "<package>.permission.MESSAGE" get
		// it, for example "a.b.permission.MESSAGE" for package a.b.
		if (appId <= 0) {
			HpnsLog.error(TAG, "regResult2App | appId <= 0!");
			return;
		}

		if (TextUtils.isEmpty(action)) {
			HpnsLog.error(TAG, "regResult2App | action is empty!");
			return;
		}

		String packageName = HpnsPreferences.restoreAppPackageName(mContext,
				appId);
		if (TextUtils.isEmpty(packageName)) {
			HpnsLog.error(TAG, "regResult2App | packageName is empty!");
			return;
		}

		String permission = packageName + ".permission.MESSAGE";
		Intent sendIntent = new Intent().setAction(action)
				.putExtra("registration_id", regId)
				.putExtra("code", code);
		mContext.sendBroadcast(sendIntent, permission);
		HpnsLog.trace(TAG, "Register hpns successfully, regId:" + regId);
		HpnsLog.trace(TAG,
				"regResult2App | sendBroadcast, " + "regId:" + regId
						+ ", action:" + sendIntent.getAction()
						+ ", permission:" + permission);
	}

	// process the registration result from engine
	private void doRegistrationFromEngine(SHpnsRegInfo regInfo) {
		// Handles an engine ack: it records the result to file for every appId, then maps msgId to
		// a broadcast action for the owning app.
		if (null == regInfo) {
			HpnsLog.error(TAG, "doRegistrationFromEngine | regInfo is null!");
			return;
		}

		String regId = regInfo.getRegId();
		int msgId = regInfo.getMsgId();
		int code = regInfo.getCode();
		int appId = regInfo.getAppId();
		String packageName = HpnsPreferences.restoreAppPackageName(mContext,
				appId);

		HpnsLog.trace(TAG, "doRegistrationFromEngine | appId=" + appId
				+ ", code=" + code + ", packageName=" + packageName);

		int channelId = 0;
		String version = "";
		if (mEngineAdapter != null) {
			channelId = mEngineAdapter.nmsGetchannelId();
			version = mEngineAdapter.nmsGetVersion();
		}

		// The file record is written before the special-appId return, so those acks are logged
		// too.
		HpnsRecordRegInfo.saveRegInfoToFile(mContext.getPackageName(), appId,
				regId, code);

		if (appId == OLD_RICHPUSH_APP_ID || appId == NEW_RICHPUSH_APP_ID) {
			return;
		}

		// msgId values the engine uses: 1 is a registration ack, 3 an unregistration ack, and 4 a
		// changed regId. Any other value is only logged.
		int HPNS_REG_ACK = 1;
		int HPNS_UNREG_ACK = 3;
		int HPNS_REGID_CHANGED = 4;
		if (msgId == HPNS_REG_ACK) {
			regResult2App(appId, regId, code, "com.hpns.android.intent.REGISTRATION");
		} else if (msgId == HPNS_UNREG_ACK) {
			regResult2App(appId, regId, code, "com.hpns.android.intent.UNREGISTER");
		} else if (msgId == HPNS_REGID_CHANGED) {
			regResult2App(appId, regId, code, "com.hpns.android.intent.REGIDCHANGED");
		} else {
			HpnsLog.error(TAG,
					"doRegistrationFromEngine | msgId(" + msgId
							+ ") is UNKNOWN!");
		}
	}

	/**
	 * Broadcasts a pushed message to the app registered for its appId.
	 * 
	 * @param regInfo
	 */
	private void doMessageFromEngine(SHpnsRegInfo regInfo) {

		// Delivers the payload as a RECEIVE broadcast, which only receivers holding the owning
		// package's MESSAGE permission get. Unknown appIds are dropped with a log.
		if (null == regInfo) {
			HpnsLog.error(TAG, "doMessageFromEngine | regInfo is null!");
			return;
		}

		int appId = regInfo.getAppId();
		String payLoad = regInfo.getPayLoad();

		if (appId == OLD_RICHPUSH_APP_ID || appId == NEW_RICHPUSH_APP_ID) {
			return;
		}

		String packageName = HpnsPreferences.restoreAppPackageName(mContext,
				appId);
		if (TextUtils.isEmpty(packageName)) {
			HpnsLog.error(TAG, "doMessageFromEngine | packageName is empty!");
			return;
		}

		String permission = packageName + ".permission.MESSAGE";
		HpnsLog.trace(TAG, "doMessageFromEngine | appId=" + appId
				+ ", packageName=" + packageName);
		Intent sendIntent = new Intent().setAction("com.hpns.android.intent.RECEIVE")
				.putExtra("message", payLoad);
		mContext.sendBroadcast(sendIntent, permission);
		HpnsLog.trace(TAG, "new message:" + payLoad
				+ ", broadcast with permission:" + permission);
	}

	// judge if it is a high version
	private boolean isNewVersion(Bundle bundle) {

		// Returns true only when the "version" extra is strictly above the current version. A
		// missing key reads as 0, and negative values are rejected.
		if (null == bundle) {
			HpnsLog.error(TAG, mContext, "isNewVersion | bundle is null!");
			return false;
		}

		int targetVersion = bundle.getInt("version");
		if (targetVersion < 0) {
			HpnsLog.error(TAG, mContext, "isNewVersion | targetVersion("
					+ targetVersion + ") is error!");
			return false;
		}

		HpnsLog.trace(TAG, mContext, "isNewVersion | targetVersion="
				+ targetVersion + ", current version="
				+ HpnsCommon.getCurrentVersion());
		if (targetVersion > HpnsCommon.getCurrentVersion()) {
			return true;
		} else {
			return false;
		}
	}

	// used for the receiver of network change.
	private void regNetworkStateReceiver() {
		// The null check keeps startup from registering the same receiver twice, and
		// unRegNetworkStateReceiver clears the field so registration can happen again.
		if (mNetworkStateReceiver != null) {
			HpnsLog.error(TAG,
					"regNetworkStateReceiver | network receiver is running, so ignore this req.");
			return;
		}
		mNetworkStateReceiver = new HpnsNetworkStateReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// Connectivity changes and background-data setting changes both reach the same receiver.
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter
				.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
		registerReceiver(mNetworkStateReceiver, intentFilter);
	}

	// used for unregister of the receiver of network
	private void unRegNetworkStateReceiver() {
		// Unregistering a receiver that was never registered would throw, so a null field means
		// there is nothing to undo.
		if (mNetworkStateReceiver == null) {
			HpnsLog.error(TAG,
					"unRegNetworkStateReceiver | network receiver is null, so ignore this req.");
			return;
		}

		unregisterReceiver(mNetworkStateReceiver);
		mNetworkStateReceiver = null;
	}

	// used for the receiver of media change.
	private void regMediaStateReceiver() {
		if (mMediaStateReceiver != null) {
			HpnsLog.error(TAG,
					"mediaStaticReceiver is running, so ignore this req.");
			return;
		}

		mMediaStateReceiver = new HpnsMediaStateReceiver();
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file: data URI, and a filter without this scheme would not
		// match them.
		intentFilter.addDataScheme("file");

		registerReceiver(mMediaStateReceiver, intentFilter);
	}

	private void unRegMediaStateReceiver() {
		if (mMediaStateReceiver == null) {
			HpnsLog.error(TAG,
					"mMediaStateReceiver  receiver is null, so ignore this req.");
			return;
		}

		unregisterReceiver(mMediaStateReceiver);
		mMediaStateReceiver = null;
	}

	// used for the receiver of post response.
	private void regPostRspReceiver() {
		// Same register-once guard as regNetworkStateReceiver, here for the post-response
		// receiver.
		if (mPostRspReceiver != null) {
			HpnsLog.error(TAG,
					"mPostRspReceiver is running, so ignore this req.");
			return;
		}

		mPostRspReceiver = new HpnsPostRspReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// The receiver listens for responses to posts such as the app info upload.
		intentFilter.addAction("com.hpns.android.intent.POSTRESPONSE");
		registerReceiver(mPostRspReceiver, intentFilter);
	}

	private void unRegPostRspReceiver() {
		if (mPostRspReceiver == null) {
			HpnsLog.error(TAG,
					"mPostRspReceiver  receiver is null, so ignore this req.");
			return;
		}

		unregisterReceiver(mPostRspReceiver);
		mPostRspReceiver = null;
	}

	/**
	 * Scans up to 500 running services for one whose class name equals ServiceName. Its process
	 * name decides between CURRENT_RUNNING (equal to this package name) and OTHER_RUNNING.
	 * Exceptions during the scan are logged and the value found so far is returned.
	 */
	public static int hasRunningService(Context context) {

		if (null == context) {
			HpnsLog.error(TAG, "hasRunningService | context is null!");
			return SERVICE_INFO_ERROR;
		}

		String currentPackagename = context.getPackageName();
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(500);
		int value = SERVICE_INFO_NO_RUNNING;

		try {
			for (int i = 0; i < rs.size(); i++) {
				ActivityManager.RunningServiceInfo rsi = rs.get(i);
				String sname = rsi.service.getClassName();
				String pname = rsi.process;
				if (sname.equals(ServiceName)) {
					if (pname.equals(currentPackagename)) {
						HpnsLog.trace(TAG, context,
								"hasRunningService | currentPackage " + pname
										+ " has component " + sname);
						value = SERVICE_INFO_CURRENT_RUNNING;
					} else {
						HpnsLog.trace(TAG, context,
								"hasRunningService | anotherPackage " + pname
										+ " has component " + sname
										+ ", current version:"
										+ HpnsCommon.getCurrentVersion());
						value = SERVICE_INFO_OTHER_RUNNING;
					}
					// Only the first matching entry is considered, even when several packages run
					// the service.
					break;
				}
			}
		} catch (Exception e) {
			HpnsLog.nmsPrintStackTrace(e);
		}
		return value;
	}

	/**
	 * The disabled state persists until enableService runs again. DONT_KILL_APP keeps the running
	 * process alive while the setting changes.
	 */
	public static void disableService(Context context) {
		if (null == context) {
			HpnsLog.error(TAG, "disableService | context is null!");
			return;
		}

		ComponentName receiver = new ComponentName(context, Service.class);
		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Called on every startup, so this package's component is switched back on even if it was
	 * disabled as non-master.
	 */
	public static void enableService(Context context) {
		if (null == context) {
			HpnsLog.error(TAG, "enableService | context is null!");
			return;
		}

		ComponentName receiver = new ComponentName(context, Service.class);
		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	// post the device and app info to the server, once per appId
	private void reqPostAppInfo(int appId, String pkgName) {

		// Posts device and app info on a new thread, at most once per appId: a non-empty stored
		// index for the appId skips the post.
		if (appId <= 0) {
			HpnsLog.error(TAG, "reqPostAppInfo | appId <= 0!");
			return;
		}

		if (TextUtils.isEmpty(pkgName)) {
			HpnsLog.error(TAG, "reqPostAppInfo | packageName is empty!");
			return;
		}

		String index = HpnsPreferences.restoreAppInfoIndex(mContext, appId);
		if (TextUtils.isEmpty(index)) {
			new HpnsHttpPostThread(mContext, appId, URL_APP_INFO,
					prepareAccountUrlData(appId, pkgName)).start();
		} else {
			HpnsLog.trace(TAG, mContext, "It has been successfully uploaded.");
		}
	}

	/**
	 * Builds the form fields for the post. It returns null on bad input, although reqPostAppInfo
	 * has already checked the same conditions.
	 */
	private List<NameValuePair> prepareAccountUrlData(int appId, String pkgName) {

		if (appId <= 0) {
			HpnsLog.error(TAG, "prepareAccountUrlData | appId <= 0!");
			return null;
		}

		if (TextUtils.isEmpty(pkgName)) {
			HpnsLog.error(TAG, "prepareAccountUrlData | packageName is empty!");
			return null;
		}

		List<NameValuePair> mPostData = new ArrayList<NameValuePair>(2);
		mPostData.add(new BasicNameValuePair("OS", "android "
				+ HpnsCommon.getMobileOSVersion()));
		mPostData.add(new BasicNameValuePair("model", HpnsCommon
				.getMobileModel()));
		mPostData.add(new BasicNameValuePair("imei", HpnsCommon
				.getIMEI(mContext)));
		mPostData.add(new BasicNameValuePair("imsi", HpnsCommon
				.getIMSI(mContext)));
		// Sent as empty fields, so the server still receives every key.
		mPostData.add(new BasicNameValuePair("imsi1", ""));
		mPostData.add(new BasicNameValuePair("imsi2", ""));
		mPostData.add(new BasicNameValuePair("imsi3", ""));
		mPostData.add(new BasicNameValuePair("appId", appId + ""));
		mPostData.add(new BasicNameValuePair("pkgname", pkgName));

		return mPostData;
	}

	/**
	 * Defaults to installing the handler. If the manifest can be read, the "OpenException"
	 * metadata boolean decides instead, and a missing key counts as false. Example: no metadata
	 * means no handler, while a NameNotFoundException keeps the default of true.
	 */
	private void getException(Context context) {
		boolean isGetException = true;
		try {

			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			isGetException = ai.metaData != null && ai.metaData.getBoolean("OpenException");
			HpnsLog.trace(TAG, "hpns Set Getting Exception:"
					+ isGetException);
		} catch (PackageManager.NameNotFoundException e) {
			HpnsLog.error(TAG, "hpns Get OpenExcetion form manifest fail");
			e.printStackTrace();
		}

		if (isGetException) {
			HpnsLog.trace(TAG, "hpns Exception entry");
			setExceptionHandler();
		}

	}

	private void setExceptionHandler() {

		// Replaces the process-wide default handler without keeping the previous one. Any uncaught
		// exception on any thread is logged with device and engine details, and then the process
		// is killed.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				ex.printStackTrace(printWriter);

				StringBuilder sb = new StringBuilder();
				sb.append("Version code is " + Build.VERSION.SDK_INT + "\n");
				sb.append("Model is " + Build.BRAND + "-" + Build.MODEL + "\n");
				// A local copy keeps onDestroy from nulling the static field between the null
				// check and the calls.
				HpnsEngineAdapter engine = mEngineAdapter;
				if (engine != null) {
					sb.append("ChannelId is " + engine.nmsGetchannelId() + "\n");

					sb.append("HPNS Version is "
							+ engine.nmsGetMajorVersion() + "." + engine
							.nmsGetMinorVersion());
				}
				sb.append(result.toString() + "\n");

				HpnsLog.error(TAG, "Catch Exception: " + sb.toString());
				// Killing the process skips any other crash handling.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}
}
