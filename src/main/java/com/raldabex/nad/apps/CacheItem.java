package com.raldabex.nad.apps;

/**
 * One cache entry: where the file is, its status, the download progress and whether the file
 * has been downloaded.
 */
public class CacheItem {
	String filePath = "";
	CacheStatus status = CacheStatus.NONE;
	int progress;
	boolean downloaded;

	/**
	 * What a URI that the cache does not hold gives.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
