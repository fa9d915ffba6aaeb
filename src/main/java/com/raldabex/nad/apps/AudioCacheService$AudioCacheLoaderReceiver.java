package com.raldabex.nad.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String fileName;
		AudioCacheMap loadedCache;
		if ("com.raldabex.nad.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			// Extract filename
			fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
			// Only the result for the file being loaded is accepted. Late results from earlier
			// requests are ignored.
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				// The loaded file becomes the current cache file, so a later setItem with another
				// name saves this one first.
				service.pendingSaveFileName = fileName;

				loadedCache = (AudioCacheMap)intent.getParcelableExtra("com.raldabex.nad.apps.extra.AUDIO_CACHE");
				// The loaded map replaces the old cache outright, without merging.
				service.cache = loadedCache;
				if (fileName.equals(service.pendingLoadFileName)) {
					service.pendingLoadFileName = "";
				}
				// Listen to changes of the loaded cache
				service.cache.setListener(new CacheLoadedListener(this));
				// Notify any other listeners
				service.broadcastLoaded(fileName);

				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if ("com.raldabex.nad.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				service.broadcastCancelled(fileName);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if ("com.raldabex.nad.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			// Extract filename
			fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				service.broadcastGenericError();
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	}
	
}
