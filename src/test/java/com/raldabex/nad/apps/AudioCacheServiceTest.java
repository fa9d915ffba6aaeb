/*
 * Robolectric tests of AudioCacheService used as a CacheStore. They cover start and bind, status
 * broadcasts and listener calls, the SAVE_CACHE and LOAD_CACHE commands, switching cache files
 * with setItem, saving on destroy, and deleting cached files. Helper services that the service
 * starts are run by runStartedServices, so their broadcasts come back before the assertions run.
 */
package com.raldabex.nad.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends ServiceTestBase {
	static final String A = "http://example.test/a.mp3";
	static final String B = "http://example.test/b.mp3";

	/**
	 * A becomes a downloaded entry with a path. B only gets status ERROR, so B is contained but
	 * not cached. Save and load can then be checked on both kinds of entry.
	 */
	private void addEntries(CacheStore store) {
		store.setFilePath(A, "/music/a.mp3");
		store.setDownloaded(A, true);
		store.setStatus(A, CacheStatus.DOWNLOADED);
		store.setStatus(B, CacheStatus.ERROR);
	}

	/**
	 * startId 2 follows the 1 used by startCacheService. runStartedServices then runs the saver or
	 * loader that the command starts, so their result broadcasts reach the service.
	 */
	private void command(ServiceController<AudioCacheService> controller, String action, String fileName) throws Exception {
		Intent intent = new Intent(AUDIO_CACHE + "action." + action);
		if (fileName != null) {
			intent.putExtra(EXTRA + "FILENAME", fileName);
		}
		controller.withIntent(intent).startCommand(0, 2);
		runStartedServices();
	}

	@Test
	public void startAndBindGiveAWritableCacheStore() {
		ServiceController<AudioCacheService> controller = startCacheService("START");
		CacheStore store = ((ServiceBinder) controller.get().onBind(new Intent())).getService();
		// Starting the service must register receivers for the downloader, saver and loader
		// results.
		for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADED",
				"AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED"}) {
			assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent("com.raldabex.nad.apps." + action)));
		}

		addEntries(store);
		assertTrue(store.contains(A) && store.isCached(A));
		assertTrue(store.contains(B));
		assertFalse(store.isCached(B));
		assertEquals("/music/a.mp3", store.getFilePath(A));
		assertEquals(CacheStatus.ERROR, store.getItem(B).status);

		// An unknown URI gives the CacheItem defaults: status NONE and an empty path. Reading it
		// does not add an entry.
		String unknown = "http://example.test/none.mp3";
		assertFalse(store.contains(unknown) || store.isCached(unknown));
		assertEquals(CacheStatus.NONE, store.getStatus(unknown));
		assertEquals("", store.getFilePath(unknown));

		// Each path sits inside the cache directory and is distinct per URI, because the name is a
		// name-based UUID of the URI.
		assertTrue(store.generatePath(A).startsWith(store.getCacheDirectory() + File.separator));
		assertNotEquals(store.generatePath(A), store.generatePath(B));
	}

	@Test
	public void statusChangeIsBroadcastAndReachesTheListener() {
		AudioCacheService service = startCacheService("START").get();
		List<String> heard = new ArrayList<String>();
		service.setListener((uri, status) -> heard.add(uri + " " + status));

		service.setStatus(A, CacheStatus.DOWNLOADING);
		shadowOf(Looper.getMainLooper()).idle();

		Intent sent = broadcasts(AUDIO_CACHE + "broadcast.STATUS_CHANGE").get(0);
		assertEquals("DOWNLOADING", sent.getStringExtra(EXTRA + "STATUS"));
		assertEquals(A, sent.getStringExtra(EXTRA + "FILE"));
		assertEquals(List.of(A + " DOWNLOADING"), heard);
	}

	@Test
	public void saveCacheWritesTheNamedOrDefaultFile() throws Exception {
		ServiceController<AudioCacheService> controller = startCacheService("START");
		addEntries(controller.get());

		command(controller, "SAVE_CACHE", "named.dat");
		// A null file name falls back to the default file com.raldabex.nad.apps_cache.dat, which
		// the second SAVED broadcast names.
		command(controller, "SAVE_CACHE", null);

		assertTrue(app.getFileStreamPath("named.dat").length() > 0);
		assertTrue(app.getFileStreamPath("com.raldabex.nad.apps_cache.dat").length() > 0);
		List<Intent> saved = broadcasts(AUDIO_CACHE + "broadcast.SAVED");
		assertEquals(2, saved.size());
		assertEquals("named.dat", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("com.raldabex.nad.apps_cache.dat", saved.get(1).getStringExtra(EXTRA + "FILENAME"));

		// A name with a separator fails in the saver, which gives exactly one ERROR broadcast.
		command(controller, "SAVE_CACHE", "not/a/name");
		assertEquals(1, broadcasts(AUDIO_CACHE + "broadcast.ERROR").size());
	}

	@Test
	public void loadCacheReadsTheSavedEntriesAndKeepsTheCacheOnError() throws Exception {
		ServiceController<AudioCacheService> saver = startCacheService("START");
		addEntries(saver.get());
		command(saver, "SAVE_CACHE", "cache.dat");
		saver.destroy();

		// A fresh service instance proves the entries come from cache.dat and not from memory.
		ServiceController<AudioCacheService> controller = startCacheService("START");
		AudioCacheService service = controller.get();
		command(controller, "LOAD_CACHE", "cache.dat");

		assertEquals("/music/a.mp3", service.getFilePath(A));
		assertTrue(service.isCached(A));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(A));
		assertFalse(service.isCached(B));
		assertEquals(CacheStatus.ERROR, service.getStatus(B));
		assertEquals("cache.dat", broadcasts(AUDIO_CACHE + "broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));

		// A directory with the requested name makes the loader's read fail. The ERROR leaves the
		// current entries in place, so A stays cached.
		assertTrue(app.getFileStreamPath("folder").mkdirs());
		command(controller, "LOAD_CACHE", "folder");
		assertEquals(1, broadcasts(AUDIO_CACHE + "broadcast.ERROR").size());
		assertTrue(service.isCached(A));
	}

	@Test
	public void setItemSavesTheCurrentFileBeforeLoadingAnother() throws Exception {
		AudioCacheService service = startCacheService("START").get();
		// Switching a.dat to b.dat to a.dat shows that each file keeps its own entries. A returns
		// with READY, and B, saved only to b.dat, is absent.
		service.setItem("a.dat");
		runStartedServices();
		service.setStatus(A, CacheStatus.READY);

		service.setItem("b.dat");
		runStartedServices();
		assertFalse(service.contains(A));
		service.setStatus(B, CacheStatus.READY);

		service.setItem("a.dat");
		runStartedServices();
		assertTrue(service.contains(A));
		assertFalse(service.contains(B));
		assertEquals(CacheStatus.READY, service.getStatus(A));
	}

	@Test
	public void destroySavesTheCurrentFile() throws Exception {
		ServiceController<AudioCacheService> controller = startCacheService("START");
		controller.get().setItem("current.dat");
		runStartedServices();
		addEntries(controller.get());
		// The save started by destroy only completes once runStartedServices runs it. A new
		// service then loads current.dat to check the entries.
		controller.destroy();
		runStartedServices();

		AudioCacheService next = startCacheService("START").get();
		next.setItem("current.dat");
		runStartedServices();
		assertTrue(next.isCached(A));
		assertEquals(CacheStatus.ERROR, next.getStatus(B));
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
		ServiceController<AudioCacheService> controller = startCacheService("START");
		AudioCacheService service = controller.get();
		File file = new File(app.getCacheDir(), "a.mp3");
		File folder = new File(app.getCacheDir(), "b");
		// B points at a non-empty folder, so File.delete fails for it. That gives an ERROR
		// broadcast with FILE set to B, and B stays cached.
		assertTrue(new File(folder, "inside").mkdirs() && file.createNewFile());
		service.setFilePath(A, file.getPath());
		service.setDownloaded(A, true);
		service.setFilePath(B, folder.getPath());
		service.setDownloaded(B, true);

		controller.withIntent(new Intent(AUDIO_CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", A)).startCommand(0, 2);
		assertTrue(service.deleteCached(B));
		// The deletions run on AsyncTask threads. The test polls up to 500 times 10 ms until both
		// broadcasts arrive, idling the main looper so onPostExecute can run.
		for (int i = 0; i < 500 && (broadcasts(AUDIO_CACHE + "broadcast.DELETED").isEmpty()
				|| broadcasts(AUDIO_CACHE + "broadcast.ERROR").isEmpty()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertFalse(file.exists());
		assertFalse(service.isCached(A));
		assertEquals(CacheStatus.READY, service.getStatus(A));
		Intent deleted = broadcasts(AUDIO_CACHE + "broadcast.DELETED").get(0);
		assertEquals(A, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(service.isCached(B));
		assertEquals(B, broadcasts(AUDIO_CACHE + "broadcast.ERROR").get(0).getStringExtra(EXTRA + "FILE"));

		String unknown = "http://example.test/none.mp3";
		// deleteCached returns false for an unknown URI and does not create an entry for it.
		assertFalse(service.deleteCached(unknown));
		assertFalse(service.contains(unknown));
	}
}
