/*
 * On each broadcast it receives, reads the mobile and Wi-Fi states from ConnectivityManager. With
 * neither connected it shows a short toast. With either connected it creates a WeChat API object
 * and registers the app id from AppConfig with it, so registration repeats on every broadcast that
 * finds a connection.
 */
package com.beldanix.BroadCastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.beldanix.utils.AppConfig;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
		NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
		// getNetworkInfo returns null on devices without that network type, which counts as not
		// connected.
		boolean mobConnected = mobNetInfo != null && mobNetInfo.isConnected();
		boolean wifiConnected = wifiNetInfo != null && wifiNetInfo.isConnected();
		// The toast needs both to be down; for example, Wi-Fi down with mobile up goes to the
		// registration branch.
		if (!mobConnected&&!wifiConnected) {
			Toast.makeText(context, "检测到当前并未连接网络......", Toast.LENGTH_SHORT).show();
		}else {
			if (wifiConnected) {
			} else if (mobConnected) {
			} 
			IWXAPI api = WXAPIFactory.createWXAPI(context, null);
			//将该app注册到微信
			api.registerApp(AppConfig.WXPAY_APP_ID);
		}
	}
}
