/*
 * Sets a WebView's text zoom from the system font scale, so page text follows the user's font
 * size.
 */
package com.beldanix.settingUtils;

import android.app.Activity;
import android.webkit.WebView;

public class ZiTiScale {
	// 网页字体大小跟随系统字体缩放比例
	public static void zitiStyle(Activity activity, WebView webView) {
		float fontScale = activity.getResources().getConfiguration().fontScale;
		// The percent is truncated: a scale of 1.15 gives 115, and 0.855 gives 85.
		webView.getSettings().setTextZoom((int) (fontScale * 100));
	}
}
