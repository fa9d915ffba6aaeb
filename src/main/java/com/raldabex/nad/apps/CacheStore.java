/*
 * Contract for a cache of audio entries keyed by source URI, implemented in memory by
 * AudioCacheMap. The getters answer for URIs the cache does not hold. The setters create the entry
 * if it is missing.
 */
package com.raldabex.nad.apps;

/**
 * A cache of audio files keyed by the URI they were downloaded from.
 */
public interface CacheStore {
	String getFilePath(String fromURI);

	String generatePath(String fromURI);

	boolean isCached(String fromURI);

	boolean contains(String fromURI);

	void setFilePath(String fromURI, String filePath);

	String getCacheDirectory();

	CacheStatus getStatus(String fromURI);

	void setStatus(String fromURI, CacheStatus status);

	void setProgress(String fromURI, int progress);

	void setProgressAndStatus(String fromURI, int progress, CacheStatus status);

	CacheItem getItem(String fromURI);

	void setListener(CacheListener listener);

	void setDownloaded(String fromURI, boolean downloaded);

	String getTempPath(String fromURI);
}
