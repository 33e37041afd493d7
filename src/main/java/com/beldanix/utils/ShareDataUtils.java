/*
 * Reads and writes strings in the app-private shared preferences file named config.
 */
package com.beldanix.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareDataUtils {
	private static final String SP_NAME = "config";

	// 未保存过的键返回 ""，调用方直接对结果调用 isEmpty
	public static String getSharedStringData(Context context, String key) {
		return preferences(context).getString(key, "");
	}

	public static void setSharedStringData(Context context, String key, String value) {
		// commit stores the value synchronously before returning, so a read right after this call
		// sees the new value.
		preferences(context).edit().putString(key, value).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}
}
