/*
 * Network, cache, date, text and hashing helpers. GetJsonCacheFromUrl is the main path: it reads a
 * FileCache entry for the URL and accepts it if it parses as JSON with a "root" array. Otherwise
 * it calls GetInternetHtmlFromUrl, and fresh network text is validated the same way before being
 * saved to the cache. getMD5 relies on getHashString to hex-encode the digest.
 */
package com.beldanix.utils;

import android.util.Log;

import com.beldanix.cache.FileCache;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JeriHelper {

	// app英文名称
	public static final String APP_English_Name = "beldanix";
	private static final String TL_TAG = "JeriHelper";
	public static String UPDATE_APKNAME = "beldanix.apk";
	public static String UPDATE_SAVENAME = "beldanix.apk";

	// 手机存储卡上的应用根目录
	public static String GetMoblieRootPath() {
		// Joins the storage root and the app name without adding a separator.
		return CommonUtil.getRootFilePath() + JeriHelper.APP_English_Name;
	}

	// 从网络上读取Html字符串，请求失败时返回错误描述
	public static String GetInternetHtmlFromUrl(String aUrlStr) {
		// Failures are never thrown to the caller: the result is the body on HTTP 200, else a
		// fixed error text or the exception class name, which callers must tell apart from real
		// content.
		String aReturnStr = "";
		// 采用HttpClient发送连接请求，获取服务器返回的Json数据
		// 新建一个请求
		HttpGet httpRequest = new HttpGet(aUrlStr);
		// A new client is made per call; the finally block shuts its connection manager down on
		// every path, including exceptions.
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 获取服务器返回的字符串
				aReturnStr = EntityUtils.toString(httpResponse.getEntity());
			} else {
				aReturnStr = "请求错误";
			}
		} catch (ClientProtocolException e) {
			aReturnStr = "ClientProtocolException";
			e.printStackTrace();
		} catch (IOException e) {
			aReturnStr = "IOException";
			e.printStackTrace();
		} finally {
			// 关闭连接
			httpClient.getConnectionManager().shutdown();
		}
		return aReturnStr;
	}

	// 从SD卡中读取UrlHtml缓存文件信息，如果没有，从网络上读取Html
	public static String GetJsonCacheFromUrl(String atrApiUrl) {
		FileCache fileCache = new FileCache();
		// 从SD卡中读取信息
		String tempJsonStrs = fileCache.getJson(atrApiUrl);
		if (tempJsonStrs != null) {
			// 有SD卡缓存文件
			try {
				// Parsed only to check that a "root" array exists; the result is discarded.
				new JSONObject(tempJsonStrs).getJSONArray("root");
				return tempJsonStrs;
			} catch (JSONException e) {
				Log.e(TL_TAG, "SD卡缓存文件中Json错误。");
				// A corrupt cache falls back to the raw network text, which is neither validated
				// nor written back.
				return GetInternetHtmlFromUrl(atrApiUrl);
			}
		} else {
			// 没有缓存文件
			try {
				// 获取服务器返回的Json字符串
				String strResult = GetInternetHtmlFromUrl(atrApiUrl);
				// 判断root是否出现在第2个字符位置
				if (strResult.indexOf("root") == 2) {
					// 检测JSONArray对象
					new JSONObject(strResult).getJSONArray("root");
					// 没有异常，表示从服务器上读取到了正确的Json数据
					tempJsonStrs = strResult;
					// 写入缓存中
					if (fileCache.savaJsonData(atrApiUrl, tempJsonStrs)) {
						// A failed save only skips this log; the fetched JSON is still returned.
						Log.i(TL_TAG, "从网络上获取了正确的Json数据并写入至缓存文件。");
					}
				} else {
					// Reached when "root" is not at index 2, e.g. {"root":[]} passes because r
					// sits at index 2, but { "root":[]} with a space does not.
					Log.i(TL_TAG, "卡中没有数据，网络获取的Json格式错误。" + strResult);
					tempJsonStrs = "";
				}
			} catch (JSONException e) {
				Log.i(TL_TAG, atrApiUrl + "本次从网络上获取了错误的Json数据,没有缓存到文件中。");
				// An empty string, not null, tells callers no usable data was found.
				tempJsonStrs = "";
			}
			return tempJsonStrs;
		}
	}

	// 得到当前日期时间字符串
	public static String GetCurrentDate() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		return df.format(new Date());
	}

	// 得到当前日期时间字符串（精确到秒）
	public static String GetCurrentSeconds() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		return df.format(new Date());
	}

	// 现在日期的字符串格式输出
	public static String GetNowDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	// 将html转换成正常字符
	public static String htmlToStr(String str) {
		StringBuilder sb = new StringBuilder("");// 保存有用代码信息
		boolean keep = true;// 定义是否保存标志

		// Null input returns null; empty input returns an empty string.
		if (str == null) {
			return null;
		}

		char[] orign = str.toCharArray();
		for (char ch : orign) {
			// Everything from '<' through the next '>' is dropped, e.g. "<b>Hi</b>" gives "Hi"; a
			// stray '>' is removed too.
			if (ch == '<') {// 设置不保留标志
				keep = false;
			} else if (ch == '>') {// 设置保留标志
				keep = true;
			} else {
				if (keep) {// 判断是否保留
					sb.append(ch);
				}
			}
		}
		return sb.toString();

	}

	// MD5摘要
	public static String getMD5(String val) {
		String m = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(val.getBytes());
			m = getHashString(digest);
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable the method returns null.
			e.printStackTrace();
		}
		return m;
	}

	private static String getHashString(MessageDigest digest) {
		StringBuilder builder = new StringBuilder();
		for (byte b : digest.digest()) {
			// Each byte becomes two lowercase hex digits, high nibble first, giving 32 characters
			// for MD5; & 0xf drops sign extension, so byte -1 gives "ff".
			builder.append(Integer.toHexString((b >> 4) & 0xf));
			builder.append(Integer.toHexString(b & 0xf));
		}
		return builder.toString();
	}
}
