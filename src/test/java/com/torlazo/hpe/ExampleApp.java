package com.torlazo.hpe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;

/**
 * The start: an app registers with the push service and unregisters again, with Robolectric as
 * Android and the engine stand-in (stubs/hpe) behind the Service. Run it with
 * mvn -B test -Dtest=ExampleApp
 */
public class ExampleApp extends HostTestBase {

	@Test
	public void registerThenUnregister() {
		SDK.onRegister(app);
		deliverStartedServices();
		printBroadcasts("after SDK.onRegister");

		SDK.onUnregister(app);
		deliverStartedServices();
		printBroadcasts("after SDK.onUnregister");
	}

	private void printBroadcasts(String title) {
		System.out.println("== broadcasts the app received " + title);
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			StringBuilder line = new StringBuilder(intent.getAction());
			Bundle extras = intent.getExtras();
			if (extras != null) {
				for (String key : extras.keySet()) {
					line.append(" ").append(key).append("=").append(extras.get(key));
				}
			}
			System.out.println(line);
		}
		shadowOf(app).clearBroadcastIntents();
	}
}
