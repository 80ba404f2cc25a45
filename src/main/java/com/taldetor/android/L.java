package com.taldetor.android;

import android.util.Log;

/**
 * Log helper: joins its parts into one line under LOGTAG. Debug lines are written only while
 * debugLogEnabled is set.
 */
public class L {

	public static String LOGTAG = "taldetor";
	public static boolean debugLogEnabled = false;

	public static void d(Object... parts) {
		if (debugLogEnabled)
			Log.d(LOGTAG, join(parts));
	}

	public static void i(Object... parts) {
		Log.i(LOGTAG, join(parts));
	}

	public static void e(Object... parts) {
		Log.e(LOGTAG, join(parts));
	}

	private static String join(Object[] parts) {
		StringBuilder line = new StringBuilder();
		for (Object part : parts)
			line.append(part);
		return line.toString();
	}
}
