/*
 * Forwards warning messages unchanged to android.util.Log.w with the given tag.
 */
package com.quadeto.android.utils;

import android.util.Log;

public class Log_OC {

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}
}
