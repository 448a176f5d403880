/*
 * Static helpers that finish an activity and compute log2 as ln(value)/ln(2).
 */
package com.tc;

import android.app.Activity;

public class TCUtil {
	public static void finishActivity(Activity activity) {
		activity.finish();
	}

	public static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
