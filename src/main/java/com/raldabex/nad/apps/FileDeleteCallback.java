package com.raldabex.nad.apps;

/**
 * Gets the outcome of a FileDeleteTask for one cache entry on the main thread.
 */
public class FileDeleteCallback {
	final AudioCacheService service;
	final String uri;
	final String path;

	public FileDeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onComplete(boolean deleted) {
		if (deleted) {
			service.setDownloaded(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastErrorWithMessage(uri, "Unable to delete " + path);
		}
	}
}
