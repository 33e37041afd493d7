package com.beldanix.settingUtils;

import android.content.Context;

public class ShareUtils {

	public static void shareContent(Context context, String title, String url) {
	}

	public static void shareQQFriend(Context context, String title, String url) {
	}

	public static void shareQQZore(Context context, String title, String url) {
	}

	public static void shareTengXun(Context context, String title, String url) {
	}

	public static void shareWeiXin(Context context, String title, String url) {
	}
}
