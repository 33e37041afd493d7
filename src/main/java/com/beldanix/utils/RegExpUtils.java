package com.beldanix.utils;

public class RegExpUtils {
	// 大陆手机号：以1开头的11位数字
	public static boolean isMobileNO(String mobile) {
		// matches must cover the whole string, so twelve digits or a leading + fail.
		return mobile != null && mobile.matches("1\\d{10}");
	}
}
