package com.raldabex.nad.apps;

import android.os.Binder;

/**
 * What AudioCacheService.onBind returns: it hands the bound client the service.
 */
public class ServiceBinder extends Binder {
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
