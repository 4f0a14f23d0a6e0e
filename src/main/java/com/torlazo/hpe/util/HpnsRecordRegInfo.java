/*
 * Appends one line per registration result to a size-capped text log under the SD card path,
 * rotating it into a single backup file. regInfoLogInit must run before saveRegInfoToFile, which
 * returns without writing while the shared static file is null or missing; destroy clears that
 * reference. After each write the file size is checked again and regInfoLogInit is re-run to roll
 * the log over.
 */
package com.torlazo.hpe.util;

import android.content.Context;
import android.util.Log;

import com.torlazo.hpe.jni.HpnsPlatformAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HpnsRecordRegInfo {

	private final String TAG = "HpnsRecordRegInfo";

	public static final SimpleDateFormat SDF3 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat SDF2 = new SimpleDateFormat(
			"MM-dd HH:mm:ss");
	public static final SimpleDateFormat SDF1 = new SimpleDateFormat(
			"MM-dd_HH-mm-ss");

	/**
	 * 5 * 1024 = 5120 bytes; a log at or above this length is moved to the backup name and
	 * replaced by an empty file.
	 */
	public static final long HPNS_LOG_MAX_FILE_SIZE = 5 * 1024L;
	public static File file = null;
	public static final String logpath = File.separator + "hpns" + "/"
			+ "RegInfo" + "/";

	public static Context mContext = null;

	public static void regInfoLogInit() {
		try {
			String regInfo = HpnsPlatformAdapter.getSDCardPath() + logpath
					+ "hesineRegInfo" + ".txt";
			String regInfoBak = HpnsPlatformAdapter.getSDCardPath() + logpath
					+ "hesineRegInfoBak" + ".txt";

			file = new File(regInfo);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			if (!file.exists()) {
				file.createNewFile();
			} else if (file.length() >= HPNS_LOG_MAX_FILE_SIZE) {
				File file_bak = new File(regInfoBak);
				if (file_bak.exists()) {
					file_bak.delete();
				}

				file.renameTo(file_bak);

				// After the rename nothing is left at the live path, so an empty file is created
				// there for the next writes.
				file = new File(regInfo);
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void destroy() {
		file = null;
	}

	/**
	 * Builds the exception's toString followed by one line per stack frame; a null exception gives
	 * null.
	 */
	public static String nmsGetStackTrace(Exception e) {
		if (e == null) {
			return null;
		}

		String ret = e.toString();

		StackTraceElement[] stack = e.getStackTrace();

		for (int i = 0; stack != null && i < stack.length; i++) {
			ret += "\n" + stack[i].toString();
		}

		return ret;
	}

	public static void saveRegInfoToFile(String packageName, int appId,
			String regId, int code) {
		if (file == null || !file.exists()) {
			HpnsLog.error("TAG", "the file save regId not exist");
			return;
		}

		BufferedWriter out = null;
		try {
			// Opens in append mode with UTF-8 encoding, so each call adds one line after the
			// earlier entries.
			out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file, true), "UTF-8"), 8000);

			StringBuffer sb = new StringBuffer();

			// Each record is tab-separated: month-day time, package, appId, regId and error code,
			// ending in CRLF.
			sb.append(SDF2.format(new Date()));
			sb.append("	");
			sb.append(packageName);
			sb.append("	");
			sb.append(" appId:");
			sb.append(appId);
			sb.append("	");
			sb.append(" regId:");
			sb.append(regId);
			sb.append("	");
			sb.append(" error code:");
			sb.append(code);
			sb.append("\r\n");

			out.write(sb.toString());
		} catch (Exception e) {
			Log.e("Global",
					"log output exception,maybe the log file is not exists,"
							+ nmsGetStackTrace(e));
		} finally {
			try {
				// Closing flushes the buffered line before the size check below reads the file
				// length.
				if (out != null) {
					out.close();
					out = null;
				}

				// roll the log over once it reaches the size limit
				if (file != null && file.length() >= HPNS_LOG_MAX_FILE_SIZE) {
					regInfoLogInit();
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
