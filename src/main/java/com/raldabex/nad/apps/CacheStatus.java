package com.raldabex.nad.apps;

/**
 * State of one cache entry. Its name() travels in the STATUS extra of status broadcasts.
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
