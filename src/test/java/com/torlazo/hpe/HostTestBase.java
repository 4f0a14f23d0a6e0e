package com.torlazo.hpe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;

import com.torlazo.hpe.db.HpnsPreferences;
import com.torlazo.hpe.util.HpnsTimer;
import com.torlazo.hpe.util.HpnsWakeLock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays Android's part for the tests: hands started service intents to one Service and runs its
 * looper. The library keeps static state, which the sandbox keeps between tests, so it is reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
	protected Application app;
	protected ServiceController<Service> controller;
	private int startId;

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		setStatic(HpnsPreferences.class, "mSharedPreferences", null);
		setStatic(HpnsTimer.class, "mTimerObj", null);
		HpnsTimer.mReceiver = null;
		setStatic(HpnsWakeLock.class, "mHpnsWakeLock", null);
	}

	@After
	public void tearDownHost() {
		if (controller != null) {
			controller.destroy();
		}
		Service.mEngineAdapter = null;
	}

	/** Hands every service intent started so far to the one Service and runs its loopers. */
	protected void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
		}
	}

	/** SDK.startService as an app calls it, with its CHECK handed to the Service: the engine is up. */
	protected void startEngine() {
		SDK.startService(app);
		deliverStartedServices();
	}

	/** Android delivers a broadcast to the receivers on the main looper. */
	protected void sendToReceivers(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes the active network wifi or mobile (a ConnectivityManager type), or none for null. */
	protected void setNetwork(Integer type) {
		ShadowConnectivityManager connectivity = shadowOf(
				(ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		boolean wifi = type != null && type == ConnectivityManager.TYPE_WIFI;
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				wifi ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, wifi ? State.CONNECTED : State.DISCONNECTED));
		connectivity.setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				DetailedState.CONNECTED, type, 0, true, State.CONNECTED));
	}

	protected void startService(Intent intent) {
		if (controller == null) {
			controller = Robolectric.buildService(Service.class, intent).create();
		}
		controller.withIntent(intent).startCommand(0, ++startId);
		idle();
	}

	protected Looper serviceLooper() {
		return (Looper) getField(controller.get(), "mServiceLooper");
	}

	protected void idle() {
		shadowOf(serviceLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	protected static Object getField(Object target, String name) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
