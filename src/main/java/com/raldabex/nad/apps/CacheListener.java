package com.raldabex.nad.apps;

/**
 * Told when the status of a cache entry changes.
 */
public interface CacheListener {
	void onStatusChange(String fromURI, CacheStatus status);
}
