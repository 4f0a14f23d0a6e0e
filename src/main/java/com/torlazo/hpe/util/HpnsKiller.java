/*
 * Copies the device log into a text file on external storage, cut at 1 MiB. MLog.getLog() runs
 * logcat -d, streams its output into the file and then destroys the process.
 */
package com.torlazo.hpe.util;

import com.torlazo.hpe.jni.HpnsPlatformAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HpnsKiller {
	public static class MLog {
		private static final String TAG = "HpnsKiller";

		private static final long HPNS_SYS_LOG_MAX_FILE_SIZE = 1024 * 1024;

		// writes the device log (logcat -d) to hpns/SysLog/hpnsSysLog.txt, cut at the size limit
		public static void getLog() {
			File file = new File(HpnsPlatformAdapter.getSDCardPath() + File.separator + "hpns" + "/"
					+ "SysLog" + "/" + "hpnsSysLog.txt");
			// The mkdirs result is not checked; if the folder can't be made, opening the file
			// throws IOException, which is caught and logged below.
			file.getParentFile().mkdirs();
			try {
				Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
				try (InputStream in = process.getInputStream();
						OutputStream out = new FileOutputStream(file)) {
					byte[] buf = new byte[8192];
					long left = HPNS_SYS_LOG_MAX_FILE_SIZE;
					int len;
					// Each read asks for at most min(8192, left) bytes, so the file never passes
					// 1048576 bytes; after 128 full reads left is 0 and the loop ends without
					// reading again.
					while (left > 0 && (len = in.read(buf, 0, (int) Math.min(buf.length, left))) != -1) {
						out.write(buf, 0, len);
						left -= len;
					}
				} finally {
					// Ends logcat even when copying stopped at the size limit or failed.
					process.destroy();
				}
			} catch (IOException e) {
				HpnsLog.error(TAG, "getLog | failed to save the device log: " + e.getMessage());
			}
		}
	}
}
