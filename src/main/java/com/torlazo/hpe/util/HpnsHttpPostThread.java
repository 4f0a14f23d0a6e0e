/*
 * Sends a URL-encoded form POST on its own thread and reports the response body as a broadcast
 * intent. run() calls doPostData(), which returns the body, or "" when the parameters are missing
 * or anything fails. It then packs the app id, URL and result into an ACTION_POST_RESPONSE
 * broadcast, but only when a Context was given. The constructors are the only writers of the
 * fields, so the thread is set up once and then started.
 */
package com.torlazo.hpe.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HpnsHttpPostThread extends Thread {

	/**
	 * Receivers filter on this action and read the extras "APPID", "URL" and "RESULT".
	 */
	public static final String ACTION_POST_RESPONSE = "com.hpns.android.intent.POSTRESPONSE";
	public static String TAG = "HpnsHttpPostThread";
	
	private String mUrl = null;
	private List<NameValuePair> mNameValuePairs = null;
	private Context mContext = null;
	/**
	 * Stays 0 when the three-argument constructor is used, so the APPID extra is then 0.
	 */
	private int mAppId = 0;

	public HpnsHttpPostThread(Context context, String url, List<NameValuePair> nvPairs) {
		mContext = context;
		mUrl = url;
		mNameValuePairs = nvPairs;
	}
	
	public HpnsHttpPostThread(Context context, int appId, String url, List<NameValuePair> nvPairs) {
		this(context, url, nvPairs);
		mAppId = appId;
	}

	/**
	 * Each response line is appended with "\n", so a body of "ok" comes back as "ok\n". Callers
	 * see "" both for failures and for an empty body.
	 */
	private String doPostData() {
		if (TextUtils.isEmpty(mUrl) || mNameValuePairs == null) {
			HpnsLog.error(TAG, "doPostData | param is error!");
			return "";
		}

		HttpResponse response = null;
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(mUrl);
		
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(mNameValuePairs));
			response = client.execute(httpPost);

			if (null == response) {
				return "";
			}

			InputStream is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;

			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				HpnsLog.nmsPrintStackTrace(e);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					HpnsLog.nmsPrintStackTrace(e);
				}
			}
			
			HpnsLog.trace(TAG, "post data to uri: " + mUrl + ", res: " + sb.toString());
			
			return sb.toString();
		} catch (Exception e) {
			HpnsLog.nmsPrintStackTrace(e);
			return "";
		} finally {
			// Runs on every return from the try, including the null-response return, so the
			// client's connections are released each time.
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	public void run() {
		super.run();
		String retStr = doPostData();
		
		try {
			if (mContext != null) {
				Intent intent = new Intent(ACTION_POST_RESPONSE);
				intent.putExtra("APPID", mAppId);
				intent.putExtra("URL", mUrl);
				intent.putExtra("RESULT", retStr);
				// Sent from this worker thread; the result reaches the app only through this
				// intent.
				mContext.sendBroadcast(intent);
				HpnsLog.trace(TAG, "sendBroadcast, action=" + ACTION_POST_RESPONSE);
			} else {
				HpnsLog.error(TAG, "mContext is null, do not sendBroadcast!");
			}
		} catch (Exception e) {
			HpnsLog.nmsPrintStackTrace(e);
		}
	}
}
