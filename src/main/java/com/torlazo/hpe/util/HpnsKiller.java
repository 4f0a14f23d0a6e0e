package com.torlazo.hpe.util;

public class HpnsKiller {
	public static class MLog {
		/**
		 * 1024 * 1024 = 1048576 bytes, one mebibyte.
		 */
		private static final long HPNS_SYS_LOG_MAX_FILE_SIZE = 1024 * 1024;

		public static void getLog() {

		}
	}
}
