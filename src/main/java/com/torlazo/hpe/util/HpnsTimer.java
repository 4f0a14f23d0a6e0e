/*
 * Schedules one-shot wake-up alarms through AlarmManager for a fixed set of numbered timers and
 * routes their expiry back into the service. setTimer and killTimer validate the id and call the
 * synchronized create and remove helpers, which keep a per-id flag in a lazily built array marking
 * a timer as pending. Each alarm carries an action made of a prefix and the id, plus a per-process
 * random token. A single receiver checks both, clears the flag, and either takes a wake lock and
 * passes engine timer ids to Service.mEngineAdapter or runs the statistics post.
 */
package com.torlazo.hpe.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.torlazo.hpe.Service;
import com.torlazo.hpe.statistics.HpnsStatisticsInfo;

import java.security.SecureRandom;

public final class HpnsTimer {
	public static final String TAG = "HpnsTimer";
	private final static String INTENT_TIMER_PREFIX = "HPNS.";
	private final static String EXTRA_TIMER_TOKEN = "HPNS.timer_token";
	/**
	 * Random per process, so broadcasts not built by this class, or left over from an earlier
	 * process, fail the token check in onReceive.
	 */
	private final static String TIMER_TOKEN = Long.toHexString(new SecureRandom()
			.nextLong());
	public static final int HPNS_TIMERID_REGISTRATION = 0;
	public static final int HPNS_TIMERID_CONNECTION = 1;
	public static final int HPNS_TIMERID_TRANSACTION = 2;
	public static final int HPNS_TIMERID_HEART_BEAT = 3;
	public static final int HPNS_TIMERID_CFG_SET = 4;
	public static final int HPNS_TIMERID_FETCH = 5;
	public static final int HPNS_TIMERID_VCARD = 6;
	public static final int HPNS_TIMERID_REG_SMS = 7;
	public static final int HPNS_TIMERID_TCP_1 = 8;
	public static final int HPNS_TIMERID_TCP_2 = 9;
	public static final int HPNS_TIMERID_TCP_3 = 10;
	/**
	 * Ids below this bound are engine timers; the receiver forwards only those and
	 * STATISTICS_INFO, logging an error for this id itself.
	 */
	public static final int HPNS_TIMERID_MAX = 11;
	public static final int HPNS_TIMERID_STATISTICS_INFO = 12;
	public static final int HPNS_TIMERID_ALL_MAX = 13;
	/**
	 * Indexed by timer id, so the entry order must match the id constants above.
	 */
	private final static String[] TIMER_NAME = { "REGISTRATION", "CONNECTION",
			"TRANSACTION", "HEART_BEAT", "CFG_SET", "FETCH", "VCARD",
			"NMS_TIMERID_REG_SMS", "TCP_1", "TCP_2", "TCP_3", "ENGINE_MAX",
			"STATISTICS_INFO", "ALL_MAX" };
	public static final int HPNS_TIMER_RESULT_ERROR = -2;
	public static final int HPNS_TIMER_RESULT_EXIST = -1;
	public static final int HPNS_TIMER_RESULT_OK = 0;

	/**
	 * flag stays true from creation until the alarm is handled or cancelled, and it blocks a
	 * second create for the same id.
	 */
	private static class HpnsTimerObj {
		public boolean flag;
		public Intent intent;
		public PendingIntent sender;

		HpnsTimerObj() {
			this.flag = false;
		}
	}

	private static HpnsTimerObj[] mTimerObj;

	/**
	 * Builds all HPNS_TIMERID_ALL_MAX entries on first access; callers must pass an id already
	 * checked to lie in 0..12.
	 */
	private static HpnsTimerObj getTimerObj(int id) {
		if ((mTimerObj == null) || (mTimerObj.length == 0)) {
			mTimerObj = new HpnsTimerObj[HPNS_TIMERID_ALL_MAX];

			for (int i = 0; i < HPNS_TIMERID_ALL_MAX; i++) {
				mTimerObj[i] = new HpnsTimerObj();
			}
		}

		return mTimerObj[id];
	}

	private static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((context == null) || (intent == null)) {
				HpnsLog.error(TAG, "onReceive | context/intent is/are null!");
				return;
			}

			String category = intent.getAction();

			if (TextUtils.isEmpty(category)) {
				HpnsLog.error(TAG, "onReceive | category is empty!");
				return;
			}

			if (!TIMER_TOKEN.equals(intent.getStringExtra(EXTRA_TIMER_TOKEN))) {
				HpnsLog.warn(TAG, "onReceive | unexpected timer intent: "
						+ category);
				return;
			}

			if (category.contains(INTENT_TIMER_PREFIX)) {
				HpnsLog.trace(TAG, "timer expired, catetory: " + category);
			} else {
				HpnsLog.warn(TAG, "onReceive | category does not contain: "
						+ INTENT_TIMER_PREFIX);
				return;
			}

			category = category.replace(INTENT_TIMER_PREFIX, "");

			// The action was built as the prefix plus HpnsConverter.int2String(id), so removing
			// the prefix and converting back recovers the id.
			int timerId = HpnsConverter.string2Int(category);
			if ((timerId >= HPNS_TIMERID_REGISTRATION)
					&& (timerId < HPNS_TIMERID_MAX)) {
				HpnsLog.trace(TAG, "timer " + TIMER_NAME[timerId]
						+ " is expired");
				// A false flag means the timer was removed after scheduling, so its expiry is
				// ignored.
				if (!mTimerObj[timerId].flag)
					return;
				mTimerObj[timerId].flag = false;
				HpnsWakeLock.hpnsSetWakeupLock(Service.getServiceContext(),
						TIMER_NAME[timerId]);
				Service.mEngineAdapter.nmsSendTimerMsgToEngine(timerId);
			} else if (timerId == HPNS_TIMERID_STATISTICS_INFO) {
				HpnsLog.trace(TAG, "timer " + TIMER_NAME[timerId]
						+ " is expired");
				// Clearing the flag lets a later setTimer for this id be accepted rather than
				// return HPNS_TIMER_RESULT_EXIST.
				mTimerObj[timerId].flag = false;
				HpnsStatisticsInfo.hpnsGetPostInfo();
				HpnsStatisticsInfo.hpnsSetPostStatisticsTimer();
			} else {
				HpnsLog.error(TAG, "onReceive | error timerId: " + timerId);
			}
		}

	}

	public static AlarmReceiver mReceiver = null;
	private static AlarmManager mAM;

	private synchronized static int hpnsCreateTimer(int timerId, int seconds) {
		if ((timerId >= HPNS_TIMERID_ALL_MAX) || (timerId < 0)) {
			HpnsLog.error(TAG,
					"HpnsCreateTimer | timerId out of range, id is " + timerId);
			return HPNS_TIMER_RESULT_ERROR;
		}

		if (seconds <= 0) {
			HpnsLog.error(TAG, "hpnsCreateTimer | seconds <= 0!");
			return HPNS_TIMER_RESULT_ERROR;
		}

		// While the same id is still pending, the earlier alarm is left unchanged and
		// HPNS_TIMER_RESULT_EXIST is returned.
		if (getTimerObj(timerId).flag) {
			HpnsLog.warn(TAG,
					"HpnsCreateTimer | timer event is processing, id is "
							+ timerId);
			return HPNS_TIMER_RESULT_EXIST;
		}

		Context serviceContext = Service.getServiceContext();

		if (serviceContext == null) {
			HpnsLog.error(TAG, "HpnsCreateTimer | serviceContext is null!");
			return HPNS_TIMER_RESULT_ERROR;
		}

		getTimerObj(timerId).flag = true;
		String timerName = INTENT_TIMER_PREFIX
				+ HpnsConverter.int2String(timerId);
		if (mReceiver == null) {
			// one receiver for every timer id, until Service.onDestroy unregisters it
			mReceiver = new AlarmReceiver();
			IntentFilter filter = new IntentFilter();
			for (int i = 0; i < HPNS_TIMERID_ALL_MAX; i++) {
				filter.addAction(INTENT_TIMER_PREFIX + HpnsConverter.int2String(i));
			}
			serviceContext.registerReceiver(mReceiver, filter);
		}

		// setPackage limits delivery to this app; with request code 0 for every id, the distinct
		// action per id keeps each PendingIntent separate, and FLAG_UPDATE_CURRENT refreshes its
		// token extra.
		getTimerObj(timerId).intent = new Intent(timerName);
		getTimerObj(timerId).intent.setPackage(serviceContext.getPackageName());
		getTimerObj(timerId).intent.putExtra(EXTRA_TIMER_TOKEN, TIMER_TOKEN);
		getTimerObj(timerId).sender = PendingIntent.getBroadcast(
				serviceContext, 0, getTimerObj(timerId).intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Example: seconds = 30 gives elapsedRealtime() + 30000 ms; ELAPSED_REALTIME_WAKEUP counts
		// time spent asleep and wakes the device when it fires.
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += 1000 * seconds;

		mAM = (AlarmManager) serviceContext
				.getSystemService(Context.ALARM_SERVICE);
		mAM.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,
				getTimerObj(timerId).sender);

		return HPNS_TIMER_RESULT_OK;
	}

	private synchronized static int hpnsRemoveTimer(int timerId) {
		if ((timerId >= HPNS_TIMERID_ALL_MAX) || (timerId < 0)) {
			HpnsLog.error(TAG,
					"HpnsRemoveTimer | timerId out of range, id is " + timerId);
			return HPNS_TIMER_RESULT_ERROR;
		}

		// Removing a timer that is not pending returns HPNS_TIMER_RESULT_EXIST; a true flag means
		// hpnsCreateTimer has already set mAM and the sender.
		if (!getTimerObj(timerId).flag) {
			HpnsLog.warn(TAG,
					"HpnsRemoveTimer | timer event is removed, id is "
							+ timerId);
			return HPNS_TIMER_RESULT_EXIST;
		}

		mAM.cancel(getTimerObj(timerId).sender);
		getTimerObj(timerId).flag = false;

		return HPNS_TIMER_RESULT_OK;
	}

	public static int setTimer(int timerId, int seconds) {
		if (seconds <= 0) {
			HpnsLog.error(TAG, "hpnsSetTimer | seconds <= 0!");
			return HPNS_TIMER_RESULT_ERROR;
		}

		return hpnsCreateTimer(timerId, seconds);
	}

	public static int killTimer(int timerId) {
		if ((timerId >= HPNS_TIMERID_ALL_MAX) || (timerId < 0)) {
			HpnsLog.error(TAG, "hpnsKillTimer | timerId error, id is :"
					+ timerId);
			return HPNS_TIMER_RESULT_ERROR;
		}

		return hpnsRemoveTimer(timerId);
	}
}
