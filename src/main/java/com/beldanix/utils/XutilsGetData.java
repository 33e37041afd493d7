package com.beldanix.utils;

import android.content.Context;
import android.widget.ImageView;

import com.beldanix.cache.ImageLoader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * GETs a url and hands its body to a CallBackHttp on the main thread; the text can be kept per url
 * and read back with getData when there is no network.
 */
public class XutilsGetData {
	private static final String SP_NAME = "url_data";
	private final AsyncHttpClient client = new AsyncHttpClient();

	{
		// The urls come encoded; the client's own pass would decode an encoded "&" in a value and
		// so split the query there.
		client.setURLEncodingEnabled(false);
	}

	public interface CallBackHttp {
		void handleData(String data);
	}

	public void xUtilsHttp(final Context context, final String url, final CallBackHttp callBackHttp, final boolean isSave) {
		client.get(context, url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String data = new String(responseBody);
				if (isSave) {
					saveData(context, url, data);
				}
				callBackHttp.handleData(data);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				LogUtils.e("XutilsGetData", url + " onFailure " + statusCode);
			}
		});
	}

	// 按 key（请求的完整url）保存返回的文本
	public void saveData(Context context, String key, String text) {
		context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, text).commit();
	}

	public String getData(Context context, String key, String defaultValue) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void xUtilsImageiv(ImageView imageView, String url, Context context, boolean isCircle) {
		new ImageLoader(context).DisplayImage(url, imageView, isCircle);
	}

	// 取消还未完成的请求
	public void XutilsClose() {
		client.cancelAllRequests(true);
	}
}
