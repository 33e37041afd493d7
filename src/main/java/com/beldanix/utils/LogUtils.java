/*
 * Writes error-level log lines only while AppConfig.IS_DEBUG is set.
 */
package com.beldanix.utils;

import android.util.Log;

public class LogUtils {
	// 仅在调试时输出日志
	public static void e(String tag, String msg) {
		if (AppConfig.IS_DEBUG) {
			Log.e(tag, msg);
		}
	}
}
