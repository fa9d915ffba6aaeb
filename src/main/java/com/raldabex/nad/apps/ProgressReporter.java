package com.raldabex.nad.apps;

/**
 * Passes the progress of one transfer to its FileDownloader. Setting cancelled stops the
 * transfer.
 */
public class ProgressReporter {
	volatile boolean cancelled;
	private final FileDownloader downloader;
	private final String uri;

	public ProgressReporter(FileDownloader downloader, String uri) {
		this.downloader = downloader;
		this.uri = uri;
	}

	void reportProgress(long progressBytes, long totalBytes) {
		downloader.broadcastProgress(uri, progressBytes, totalBytes);
	}
}
