/*
 * End-to-end download tests against a loopback HttpServer. The server's reply depends on the path:
 * .html gives text/html, /missing gives a 404 with no body, /slow sends 100 bytes and then waits
 * on the release latch, and any other path serves the 20000-byte AUDIO body as audio/mpeg. The
 * tests cover queueing and saving, error cases, cancelling a running transfer, and
 * FileDownloader's parameter handling.
 */
package com.raldabex.nad.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadTest extends ServiceTestBase {
	static final String DOWNLOADER = "com.raldabex.nad.apps.FileDownloader.";
	static final byte[] AUDIO = new byte[20000];

	private HttpServer server;
	private String base;
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void serve() throws Exception {
		// Filling AUDIO with 7s makes the byte comparisons check the real content, not zeros.
		Arrays.fill(AUDIO, (byte) 7);
		// Port 0 lets the system pick a free port. base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith(".html")) {
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			} else if (!path.startsWith("/missing")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			}
			// The 404 sends length -1, meaning no body. The other replies declare their exact
			// length, so the progress broadcasts know the total.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.startsWith("/slow")) {
					out.write(AUDIO, 0, 100);
					out.flush();
					// The handler waits at most 10 s. stop also counts down the latch so the
					// server thread is never left blocked.
					release.await(10, TimeUnit.SECONDS);
					out.write(AUDIO, 100, AUDIO.length - 100);
				} else if (!path.startsWith("/missing")) {
					out.write(AUDIO);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		release.countDown();
		server.stop(0);
	}

	@Test
	public void downloadSavesTheServedFileOnce() throws Exception {
		ServiceController<AudioCacheService> controller = startCacheService("START");
		AudioCacheService service = controller.get();
		String uri = base + "/song.mp3";
		controller.withIntent(new Intent(AUDIO_CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "AUTOPLAY", true)).startCommand(0, 2);
		// The entry is QUEUED at once, and the FileDownloader intent carries generatePath as
		// TO_PATH.
		assertEquals(CacheStatus.QUEUED, service.getStatus(uri));
		String path = service.generatePath(uri);
		assertEquals(path, shadowOf(app).peekNextStartedService().getStringExtra(EXTRA + "TO_PATH"));

		runStartedServices();

		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
		assertFalse(broadcasts(DOWNLOADER + "broadcast.PROGRESS").isEmpty());
		// DOWNLOADING must be broadcast before DOWNLOADED.
		assertTrue(indexOf(AUDIO_CACHE + "broadcast.DOWNLOADING") < indexOf(AUDIO_CACHE + "broadcast.DOWNLOADED"));
		Intent done = broadcasts(AUDIO_CACHE + "broadcast.DOWNLOADED").get(0);
		assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, done.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));

		assertTrue(service.download(uri, false, false));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(path, broadcasts(AUDIO_CACHE + "broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));

		Files.write(new File(path).toPath(), new byte[] {1});
		assertTrue(service.download(uri, true, false));
		runStartedServices();
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void htmlAndMissingPagesEndInError() throws Exception {
		AudioCacheService service = startCacheService("START").get();
		for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
			assertTrue(service.download(uri, false, false));
			runStartedServices();
			// HTML is refused by content type and the 404 fails as an HTTP error. Each gives
			// status ERROR and leaves no file.
			assertEquals(uri, CacheStatus.ERROR, service.getStatus(uri));
			assertFalse(uri, new File(service.generatePath(uri)).exists());
		}
		assertEquals(2, broadcasts(DOWNLOADER + "broadcast.ERROR").size());
		assertEquals(2, broadcasts(AUDIO_CACHE + "broadcast.ERROR").size());
	}

	@Test
	public void cancelStopsARunningDownloadOnly() throws Exception {
		AudioCacheService service = startCacheService("START").get();
		String uri = base + "/slow.mp3";
		String next = base + "/song.mp3";
		service.download(uri, false, false);
		Intent download = shadowOf(app).getNextStartedService();
		// Cancelling a download that is only queued starts no service. A later cancel, after the
		// transfer is running, does start one.
		service.cancelDownload(uri);
		assertNull(shadowOf(app).getNextStartedService());
		service.download(next, false, false);
		Intent queued = shadowOf(app).getNextStartedService();

		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
		// Polling for the first PROGRESS broadcast makes sure the slow transfer is underway before
		// cancelling.
		for (int i = 0; i < 500 && broadcasts(DOWNLOADER + "broadcast.PROGRESS").isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(CacheStatus.DOWNLOADING, service.getStatus(uri));
		// While the slow body blocks, the downloader gets the queued download, a CANCEL for an
		// empty URI that matches nothing, and the real cancel. It must not stop itself while work
		// remains.
		downloader.withIntent(queued).startCommand(0, 2);
		downloader.withIntent(new Intent(DOWNLOADER + "action.CANCEL").putExtra(EXTRA + "FROM_URI", "")).startCommand(0, 3);
		service.cancelDownload(uri);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
		assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
		// Releasing the latch lets the read loop see cancelled and stop. The queued download then
		// finishes and the service stops itself.
		release.countDown();
		idle();

		assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(next));
		assertTrue(broadcasts(DOWNLOADER + "broadcast.ERROR").isEmpty());
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		long received = 0;
		for (Intent progress : broadcasts(DOWNLOADER + "broadcast.PROGRESS")) {
			if (uri.equals(progress.getStringExtra(EXTRA + "FROM_URI"))) {
				received = progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0);
			}
		}
		// The last progress seen for the slow URI is below 20000. Neither the target file nor its
		// .part file remains.
		assertTrue(received < AUDIO.length);
		assertFalse(new File(service.generatePath(uri)).exists());
		assertFalse(new File(service.getTempPath(uri)).exists());
	}

	@Test
	public void fileDownloaderNamesTheFileInAFolderAndRejectsMissingParameters() throws Exception {
		File folder = app.getCacheDir();
		// A folder as TO_PATH makes the file take the URI's last path segment, here tune.mp3.
		Robolectric.buildService(FileDownloader.class, new Intent().putExtra(EXTRA + "FROM_URI", base + "/music/tune.mp3")
				.putExtra(EXTRA + "TO_PATH", folder.getPath())).create().startCommand(0, 1);
		idle();
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(folder, "tune.mp3").toPath()));

		// Without TO_PATH, the ERROR broadcast carries the error_invalid_parameters message.
		Robolectric.buildService(FileDownloader.class, new Intent().putExtra(EXTRA + "FROM_URI", base + "/x.mp3"))
				.create().startCommand(0, 1);
		idle();
		assertEquals(app.getString(R.string.error_invalid_parameters),
				broadcasts(DOWNLOADER + "broadcast.ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}
}
