/*
 * Sends a title and link to other apps through the Android share chooser, as one plain-text
 * message.
 */
package com.beldanix.settingUtils;

import android.content.Context;
import android.content.Intent;

public class ShareUtils {

	public static void shareContent(Context context, String title, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// The subject carries only the title, while the body joins title and URL with one space,
		// so apps that ignore the subject still show both.
		intent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
		context.startActivity(Intent.createChooser(intent, "分享到"));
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
