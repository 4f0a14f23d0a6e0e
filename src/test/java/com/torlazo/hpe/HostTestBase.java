package com.torlazo.hpe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torlazo.hpe.db.HpnsPreferences;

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
