/*
 * Static helpers for the storage root path, a network check, the current time as text, the app's
 * version name, a check for one installed package, and sizing a ListView to hold all of its rows
 * at once.
 */
package com.beldanix.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonUtil {

	// 存储卡根目录
	public static String getRootFilePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	// 网络是否可用
	public static boolean isNetWork(Context context) {
		return NetUtils.isConnected(context);
	}

	// 当前时间，格式 yyyy-MM-dd HH:mm:ss
	public static String getStringDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// 当前应用的版本名称
	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name yields an empty string instead of an exception.
			return "";
		}
	}

	// 是否安装了微信客户端
	public static boolean isWeixinAvilible(Context context) {
		try {
			// Only presence is checked: the lookup throws NameNotFoundException when the package
			// is absent, which maps to false.
			context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 按所有行的高度设置 ListView 的高度（嵌套在其他列表中时使用）
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// A measure spec of 0 is UNSPECIFIED, so each row reports its natural height with no
			// width or height limit.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null) {
			// A list with no layout params yet gets new ones, so the height can still be set.
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		}
		// Dividers sit only between rows: 3 rows of 50 px with 2 px dividers give 150 + 2 × 2 =
		// 154, and an empty adapter gives 0 instead of a negative divider count.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}
}
