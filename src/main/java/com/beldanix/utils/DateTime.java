/*
 * Formats today's date as year-month-day text, using the device's default time zone.
 */
package com.beldanix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {
	// 今天的日期，格式 yyyy-MM-dd
	public static String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
