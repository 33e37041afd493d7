package com.beldanix.utils;

import android.content.Context;
import android.widget.Toast;

public class DialogHelper {
	// 提示信息：以 Toast 显示，调用方也会传入 Application 的 Context
	public static void Alert(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
