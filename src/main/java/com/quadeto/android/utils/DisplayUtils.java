/*
 * Always returns the same drawable id, R.drawable.icon, whoever calls it.
 */
package com.quadeto.android.utils;

import com.quadeto.android.R;

public class DisplayUtils {

	/**
	 * Returns the drawable id of the icon shown in the action bar.
	 */
	public static int getSeasonalIconId() {
		return R.drawable.icon;
	}
}
