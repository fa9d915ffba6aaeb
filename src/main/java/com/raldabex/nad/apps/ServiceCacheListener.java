package com.raldabex.nad.apps;

/**
 * Broadcasts the status changes of the service's cache and hands them on to the listener that a
 * client set on the service.
 */
public class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String fromURI, CacheStatus status) {
		service.broadcastStatusChange(fromURI, status);
		if (service.listener != null) {
			service.listener.onStatusChange(fromURI, status);
		}
	}
}
