package com.raldabex.nad.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String fileName;
		if ("com.raldabex.nad.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
			// SAVED, CANCELLED and ERROR all free the saving slot and start any queued load, so a
			// failed save does not block a cache switch.
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastSaved(fileName);
				service.saving = false;
				service.savingFileName = "";
				// If a Load() is waiting, fire it right away
				if (service.pendingLoadFileName != null && service.pendingLoadFileName.length()>0) {
					service.startLoading(service.pendingLoadFileName);
					service.pendingLoadFileName = "";
				}
			}
		}
		else if ("com.raldabex.nad.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			// Extract filename
			fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.savingFileName = "";
				// If a Load() is waiting, fire it right away
				if (service.pendingLoadFileName != null && service.pendingLoadFileName.length()>0) {
					service.startLoading(service.pendingLoadFileName);
					service.pendingLoadFileName = "";
				}
			}
		}
		else if ("com.raldabex.nad.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			// Extract filename
			fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFileName)) {
				// broadcast the error
				service.broadcastGenericError();
				service.saving = false;
				service.savingFileName = "";
				// If a Load() is waiting, fire it right away
				if (service.pendingLoadFileName != null && service.pendingLoadFileName.length()>0) {
					service.startLoading(service.pendingLoadFileName);
					service.pendingLoadFileName = "";
				}
			}
		}
	}
	
}
