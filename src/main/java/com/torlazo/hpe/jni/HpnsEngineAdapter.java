/*
 * Binds Java to a native engine library: the class declares native entry points for engine
 * start-up and shutdown, auth and unregister requests, messages, timers, network and DNS events
 * and status queries, and its constructor loads the library that implements them. Calling any
 * native method before that library is loaded throws UnsatisfiedLinkError.
 */
package com.torlazo.hpe.jni;

import android.content.Context;

import com.torlazo.hpe.util.HpnsLog;

public class HpnsEngineAdapter {
	public static final String TAG = "HpnsEngineAdapter";
	/**
	 * Base library name; the constructor turns it into libhpe.so under the package's lib
	 * directory, or hands it to System.loadLibrary.
	 */
	public String libname = "hpe";
	
	public native void nmSystemInit();
	public native void nmsSystemDestroy();
	public native void nmsSendAuthReqToEngine(int appId, String accountId);
	public native void nmsSendUnReqToEngine(int appId, String accountId);
	public native void nmsSendMsgToEngine(int length, String engineMsg);
	public native int nmsGetchannelId();
	public native String nmsGetVersion();
	public native void nmsProcessNetworkStatechanged(int netMask);
	public native void nmsSendTimerMsgToEngine(int timerID);
	public native int nmsGetServerIP();
	public native int nmsGetServerPort();
	public native int nmsGetSessionId();
	public native int nmsGetLocalSessionId();
	public native int nmsGetStatus();
	public native String nmsGetHID();
	public native int nmsCheckUpgrade();
	public native int nmsGetMajorVersion();
	public native int nmsGetMinorVersion();
	public native String nmsQueryRegIdViaAppId(int appid);
	public native String nmsGetDNSHost();
	public native void nmsProcessDnsResult(int ip);
	public native void nmsCloseLog();
	public native void nmsInitLog();

	public HpnsEngineAdapter(Context context) {
		try {
			// load the library from the current package's lib directory first
			String packagename = context.getPackageName();
			HpnsLog.trace(TAG, context, "load lib" +
					libname + ", so from current package");
			System.load("/data/data/" + packagename
					+ "/lib/lib" + libname + ".so");
		} catch (UnsatisfiedLinkError e) {
			HpnsLog.trace(TAG, context,
					"load library at default data dir:"
							+ e.getMessage());
			// Falls back to the default library search path; if this also fails, its
			// UnsatisfiedLinkError is not caught and leaves the constructor.
			System.loadLibrary(libname);
		}
	}
	
	public  native void nmsRestPushSeverInfo(
			String dns, String ip, int port, int portNum, int tcpPort);
}
