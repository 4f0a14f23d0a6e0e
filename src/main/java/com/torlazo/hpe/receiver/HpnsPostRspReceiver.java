/*
 * Handles POSTRESPONSE broadcasts that report the outcome of a post, carried in the extras "URL",
 * "RESULT" and "APPID". doRspData routes each response by its URL to one of three handlers. The
 * app-info handler extracts an index from the response and stores it per app id. The statistics
 * and net-error handlers treat any response containing "OK" as success, which resets the related
 * statistics state and the retry counter. On failure they re-post at most twice in a row, counting
 * attempts in static fields that all receiver instances in the process share.
 */
package com.torlazo.hpe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.torlazo.hpe.Service;
import com.torlazo.hpe.db.HpnsPreferences;
import com.torlazo.hpe.statistics.HpnsStatisticsInfo;
import com.torlazo.hpe.util.HpnsLog;

public class HpnsPostRspReceiver extends BroadcastReceiver{
	public static final String TAG = "HpnsPostRspReceiver";
	
	/**
	 * A value of 2 is a full retry budget; it is set back to 2 on success or once the budget is
	 * spent.
	 */
	public static int postStatisticsTime = 2;
	public static int postNetErrorTime = 2;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (context == null) {
			HpnsLog.error(TAG, "onReceive | context is null!");
			return;
		}
				
		if ((intent == null) || (intent.getAction() == null)) {
			HpnsLog.error(TAG, "onReceive | intent/action is null!");
			return;
		}
		
		
		String action = intent.getAction();
		HpnsLog.trace(TAG, context, "onReceive | action: " + action);
		
		if ("com.hpns.android.intent.POSTRESPONSE".equals(action)) {
			Bundle b = intent.getExtras();
			doRspData( context, b);
		} else {
			HpnsLog.error(TAG, "onReceive | action is UNKNOWN!");
		}
	}
	
	private void doAppInfoUrl( Context context, int appId, String rsp){
		if(appId <= 0){
			HpnsLog.error( TAG,  "doAppInfoUrl | appId <= 0!");
			return;
		}
		
		if(TextUtils.isEmpty(rsp)){
			HpnsLog.error( TAG,  "doAppInfoUrl | rsp is empty!");
			return;
		}
		
		// For example, rsp "success, index:42\nnext" stores "42"; with no newline, everything
		// after the prefix is stored. The prefix may appear anywhere in rsp, not only at its
		// start.
		String prefix = "success, index:";
		if(rsp.contains(prefix)){
			int indexOfPrefix = rsp.indexOf(prefix);
			String tmp = rsp.substring(indexOfPrefix + prefix.length());
			// the index value ends at the first newline, if any
			int indexOfNewline = tmp.indexOf('\n');
			if(indexOfNewline < 0){
				indexOfNewline = tmp.length();
			}
			tmp = tmp.substring(0, indexOfNewline);
			if( tmp != null){
				HpnsPreferences.storeAppInfoIndex(context, appId, tmp);
			} else {
				HpnsLog.error( TAG,  "doAppInfoUrl | rsp index error, can't find prefix.");
			}
		} else {
			HpnsLog.error( TAG,  "doAppInfoUrl | rsp index error, not start with: " + prefix);
		}
	}

	private void doStatisticsUrl(Context context, String rsp){
		if(TextUtils.isEmpty(rsp)){
			HpnsLog.error( TAG,  "doStatisticsUrl | rsp is empty!");
			return;
		}
		
		String prefix = "OK";
		if(rsp.contains(prefix)){
			HpnsLog.trace( TAG,  "doStatisticsUrl | post succeful");
			HpnsStatisticsInfo.hpnsInitStatisticsInfo(context);
			postStatisticsTime = 2;
		}else{
			HpnsLog.error( TAG,  "doStatisticsUrl | rsp index error, not start with: " + prefix + ";response is:"+rsp);
			// Trace: at 2, re-post and drop to 1; at 1, re-post and drop to 0; at 0, no re-post
			// and reset to 2.
			if(postStatisticsTime == 2 || postStatisticsTime == 1){
				HpnsStatisticsInfo.hpnsGetPostInfo();
				postStatisticsTime--;
			}else{
				postStatisticsTime = 2;
			}
		}
		
	}

	private void doNetErrorUrl(Context context, String rsp){
		if(TextUtils.isEmpty(rsp)){
			HpnsLog.error( TAG,  "doNetErrorUrl | rsp is empty!");
			return;
		}
		
		String prefix = "OK";
		if(rsp.contains(prefix)){
			HpnsLog.trace( TAG,  "doNetErrorUrl | post succeful");
			HpnsStatisticsInfo.hpnsInitNetErrorType();
			postNetErrorTime = 2;
		}else{
			HpnsLog.error( TAG,  "doNetErrorUrl | rsp index error, not start with: " + prefix + ";response is:"+rsp);
			if(postNetErrorTime == 2 || postNetErrorTime == 1){
				HpnsStatisticsInfo.hpnsReportNetError();
				postNetErrorTime--;
			}else{
				// Unlike the statistics branch, spending the budget here also calls
				// hpnsInitNetErrorType, the same call made on success.
				HpnsStatisticsInfo.hpnsInitNetErrorType();
				postNetErrorTime = 2;
			}
		}
		
	}
	
	private void doRspData( Context context, Bundle bundle){
		if(context == null){
			HpnsLog.error( TAG,  "doRspData | context is null!");
			return;
		}
		
		if(bundle == null){
			HpnsLog.error( TAG,  "doRspData | bundle is null!");
			return;
		}

		String url = bundle.getString("URL");
		String result = bundle.getString("RESULT");
		// getInt gives 0 when "APPID" is missing, and doAppInfoUrl rejects that.
		int appId = bundle.getInt("APPID");
		// A URL matching none of the three constants is ignored without logging.
		if(Service.URL_APP_INFO.equals(url)){
			doAppInfoUrl( context, appId, result);
		}else if(HpnsStatisticsInfo.STATISTIC_INFO_POST_URL.equals(url)){

			doStatisticsUrl( context, result);
		}else if(HpnsStatisticsInfo.STATISTIC_NET_ERROR_INFO_POST_URL.equals(url)){
			doNetErrorUrl( context, result);
		}
	}
}
