package com.torlazo.hpe.util;

public class HpnsConverter {

	/** Decimal value of str, or -1 for null or not a number. */
	public static int string2Int(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static String int2String(int value) {
		return Integer.toString(value);
	}

	/** A dotted IPv4 address as a.b.c.d = a<<24 | b<<16 | c<<8 | d; 0 for anything else. */
	public static long ip2Long(String ip) {
		if (ip == null) {
			return 0;
		}
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4) {
			return 0;
		}
		long result = 0;
		for (String part : parts) {
			int value = string2Int(part);
			if (value < 0 || value > 255 || !part.equals(int2String(value))) {
				return 0;
			}
			result = (result << 8) | value;
		}
		return result;
	}
}
