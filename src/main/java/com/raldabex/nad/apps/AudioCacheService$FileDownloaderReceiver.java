package com.raldabex.nad.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;
	
	
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
		
	}
	
	/**
	 * Each action is checked on its own, but the actions differ, so at most one branch runs.
	 * Updates apply only to URIs already in the cache, so broadcasts for unknown entries are
	 * ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String fromURI;
		String toPath;
		boolean autoplay;
		if ("com.raldabex.nad.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			fromURI = intent.getStringExtra("com.raldabex.nad.apps.extra.FROM_URI");
			if (fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {
				toPath = intent.getStringExtra("com.raldabex.nad.apps.extra.TO_PATH");
				service.cache.setStatus(fromURI, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(fromURI, toPath);
			}
		}
		if ("com.raldabex.nad.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			// Change cache status
			fromURI = intent.getStringExtra("com.raldabex.nad.apps.extra.FROM_URI");
			if (fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {
				toPath = intent.getStringExtra("com.raldabex.nad.apps.extra.TO_PATH");
				service.cache.setDownloaded(fromURI, true);
				service.cache.setStatus(fromURI, CacheStatus.DOWNLOADED);
				autoplay = intent.getBooleanExtra("com.raldabex.nad.apps.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromURI, toPath, autoplay);
			}
		} else if ("com.raldabex.nad.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
			fromURI = intent.getStringExtra("com.raldabex.nad.apps.extra.FROM_URI");
			if (fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {
				service.cache.setStatus(fromURI, CacheStatus.CANCELLED);
			}
		} else if ("com.raldabex.nad.apps.FileDownloader.broadcast.ERROR".equals(action)) {
			fromURI = intent.getStringExtra("com.raldabex.nad.apps.extra.FROM_URI");
			if (fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {
				service.cache.setStatus(fromURI, CacheStatus.ERROR);
				String message = intent.getStringExtra("com.raldabex.nad.apps.extra.ERROR_MESSAGE");
				// A non-empty message goes out through broadcastErrorForFile. Otherwise a generic
				// error is sent with an empty FILE extra.
				if (message != null && message.length()>0) {
					// We have specific error
					service.broadcastErrorForFile(message);
				}
				else {
					// No specific info: simply broadcast generic error
					service.broadcastGenericError();
				}
			}
		}
	}
	
}
