package com.raldabex.nad.apps;

/**
 * The listener of a cache that AudioCacheLoader loaded: the service's own listener, reached
 * through the loader receiver.
 */
public class CacheLoadedListener extends ServiceCacheListener {
	public CacheLoadedListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
