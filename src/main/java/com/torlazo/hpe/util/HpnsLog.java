/*
 * Static helpers that put a bracketed package name in front of each message and pass it to
 * android.util.Log at info, warning or error level. An exception is turned into text by
 * HpnsRecordRegInfo.nmsGetStackTrace and logged as an error under the tag HpnsException.
 */
package com.torlazo.hpe.util;

import android.content.Context;
import android.util.Log;

/**
 * Static logging over android.util.Log. Each message starts with a package name: the given
 * context's, or else the service's that init kept.
 */
public class HpnsLog {

	/**
	 * This stays empty until init gets a non-null context, so context-free messages logged before
	 * then show empty brackets. A null context to init keeps the previous name.
	 */
	private static String mPackageName = "";

	public static void init(Context context) {
		if (context != null) {
			mPackageName = context.getPackageName();
		}
	}

	private static String withPackage(Context context, String msg) {
		return "[" + (context != null ? context.getPackageName() : mPackageName) + "] " + msg;
	}

	public static void trace(String tag, String msg) {
		trace(tag, null, msg);
	}

	public static void trace(String tag, Context context, String msg) {
		Log.i(tag, withPackage(context, msg));
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, withPackage(null, msg));
	}

	public static void error(String tag, String msg) {
		error(tag, null, msg);
	}

	public static void error(String tag, Context context, String msg) {
		Log.e(tag, withPackage(context, msg));
	}

	public static void nmsPrintStackTrace(Exception e) {
		error("HpnsException", HpnsRecordRegInfo.nmsGetStackTrace(e));
	}

	/**
	 * Returns nothing. Like nmsAssertException, it only logs the trace through nmsPrintStackTrace.
	 */
	public static void nmsGetStackTrace(Exception e) {
		nmsPrintStackTrace(e);
	}

	public static void nmsAssertException(Exception e) {
		nmsPrintStackTrace(e);
	}
}
