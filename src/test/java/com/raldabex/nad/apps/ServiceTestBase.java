package com.raldabex.nad.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the app's services: starts them from the intents the app sends and
 * lets their threads and the main looper run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
	static final String EXTRA = "com.raldabex.nad.apps.extra.";
	static final String AUDIO_CACHE = "com.raldabex.nad.apps.AudioCache.";

	final Application app = RuntimeEnvironment.getApplication();

	ServiceController<AudioCacheService> startCacheService(String action) {
		return Robolectric.buildService(AudioCacheService.class, new Intent(AUDIO_CACHE + "action." + action))
				.create().startCommand(0, 1);
	}

	/** Lets every service thread finish its work, then the main looper deliver the broadcasts. */
	static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands each intent that the app started to its service, as Android would. */
	@SuppressWarnings("unchecked")
	void runStartedServices() throws Exception {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
			idle();
		}
	}

	List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	int indexOf(String action) {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		for (int i = 0; i < all.size(); i++) {
			if (action.equals(all.get(i).getAction())) {
				return i;
			}
		}
		return -1;
	}
}
