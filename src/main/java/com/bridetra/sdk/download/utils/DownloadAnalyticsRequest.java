/*
 * Sends one analytics event for each download or install step to a fixed stats endpoint. init
 * stores the app id, channel and SDK version in static fields that every later request reads;
 * until init runs, requests carry the defaults declared below. Each doAnalytics overload fills a
 * missing error code with 0 and a missing file size with null. It then builds a request, whose
 * constructor turns device and event details into Base64 JSON, and hands it to
 * ThreadHelper.execute. run posts the request as a form and only logs the response.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class DownloadAnalyticsRequest implements Runnable {
	public static String TAG = "DownloadAnalytics";

	private final static String url = "http://stats.example/bilog";

	public static final String begindownload = "begindownload";
	public static final String pausedownload = "pausedownload";
	public static final String continuedownload = "continuedownload";
	public static final String canceldownload = "canceldownload";
	public static final String finishdownload = "finishdownload";
	public static final String faildownload = "faildownload";

	public static final String begininstall = "begininstall";
	public static final String finishinstall = "finishinstall";
	public static final String failinstall = "failinstall";
	public final static int errCode_clientNet = 101; // 手机网络出错
	public final static int errCode_ServerNoSource = 102; // 服务器没有资源
	public final static int errCode_other = 103;

	public final static int errCode_failInstall = 204; // apk 安装失败

	/**
	 * The constructor sets these fields. If building the JSON throws, they stay empty, and run
	 * then fails on the empty URL; that failure is caught and printed.
	 */
	private String myUrl = "";
	private String action = "";
	private String data = "";

	private static String appid = "";
	private static String channelid = "download_demo";
	private static String sdkver = "1.0.0";

	public static void init(String appid, String channelid, String sdkver) {
		DownloadAnalyticsRequest.appid = appid;
		DownloadAnalyticsRequest.channelid = channelid;
		DownloadAnalyticsRequest.sdkver = sdkver;
	}

	public DownloadAnalyticsRequest(Context context, String action,
			String pacageName, int errCode,String fileSize) {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("action", action);
			jsonObj.put("appid", appid);
			jsonObj.put("deviceid", DeviceUtil.getIMEI(context));
			jsonObj.put("sdkver", "danji_" + sdkver);
			jsonObj.put("channelid", channelid);
			jsonObj.put("net_status", DeviceUtil.getNetworkState(context));
			jsonObj.put("mac_wifi", DeviceUtil.getMAC(context));
			jsonObj.put("mac_3g", DeviceUtil.getMAC(context));
			jsonObj.put("baiduid", "");
			jsonObj.put("duokuid", "");
			jsonObj.put("platform", "android");
			jsonObj.put("carrierinfo", DeviceUtil.getProvidersName(context));
			jsonObj.put(
					"ua",
					"" + Build.MANUFACTURER + "|"
							+ Build.MODEL + "|android|"
							+ Build.VERSION.SDK_INT);

			// An error code of 0 means there is no error, and it is sent as an empty codes value.
			if (errCode != 0) {
				jsonObj.put("codes", errCode + "");
			} else {
				jsonObj.put("codes", "");
			}
			
			jsonObj.put("packagename", pacageName);
			
			// packagesize is left out when fileSize is null or empty, which is what the overloads
			// without a size pass in.
			if(!TextUtils.isEmpty(fileSize)){
				jsonObj.put("packagesize", fileSize);
			}

			myUrl = url;
			this.action = action;
			// Base64.DEFAULT wraps lines and can emit '+', '/' and '=', which run escapes with
			// URLEncoder before posting.
			data = Base64.encodeToString(jsonObj.toString().getBytes("utf-8"),
					Base64.DEFAULT);

			Log.e(TAG, "url = " + myUrl + "\n action = " + this.action
					+ "\n data = " + jsonObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void doAnalytics(Context context, String action,
			String pacageName) {
		doAnalytics(context, action, pacageName, 0, null);
	}

	public static void doAnalytics(Context context, String action,
			String pacageName, int errCode) {
		doAnalytics(context, action, pacageName, errCode, null);
	}
	
	public static void doAnalytics(Context context, String action,
			String pacageName, String fileSize){
		doAnalytics(context, action, pacageName, 0, fileSize);
	}

	public static void doAnalytics(Context context, String action,
			String pacageName, int errCode,String fileSize) {
		DownloadAnalyticsRequest request = new DownloadAnalyticsRequest(
				context, action, pacageName, errCode,fileSize);
		ThreadHelper.execute(request);
	}

	@Override
	public void run() {
		try {
			URL url = new URL(myUrl);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			conn.addRequestProperty("User-Agent", "OkHttp Headers.java");
			conn.addRequestProperty("Accept", "*/*");
			conn.addRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.addRequestProperty("Accept-Encoding", "\"\"");
			conn.addRequestProperty("encrypttype", "1");

			StringBuffer postBody = new StringBuffer();

			// The body is action=<name>&data=<escaped Base64>; for example, data ending in "ab+/="
			// is sent as "ab%2B%2F%3D".
			postBody.append("action=" + action);
			postBody.append("&");
			data = URLEncoder.encode(data, "UTF-8");
			postBody.append("data=" + data);

			// The length comes from the same bytes that are written below, both in the default
			// charset, so the header and the body agree.
			conn.setRequestProperty("Content-Length",
					String.valueOf(postBody.toString().getBytes().length));

			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(postBody.toString().getBytes());

			outputStream.flush();
			outputStream.close();

			// Reading the response code completes the request. The status is only logged, and any
			// failure is printed and dropped with no retry.
			int stateCode = conn.getResponseCode();

			String respMsg = conn.getResponseMessage();

			Log.e("xxxx", "stateCode=" + stateCode + ".respMsg= " + respMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
