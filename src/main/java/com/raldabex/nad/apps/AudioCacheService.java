/*
 * Runs an Android service that keeps a per-URI audio cache and drives three helper services by
 * intents: FileDownloader fetches files, and AudioCacheSaver and AudioCacheLoader write the whole
 * cache to a named file and read it back. Requests arrive either as onStartCommand actions or as
 * direct calls through the binder. Results come back as broadcasts to three nested receivers
 * registered in onCreate; these update the cache and the saving/loading fields, then re-broadcast
 * AudioCache.broadcast.* events limited to this package. Switching cache files is ordered: setItem
 * first saves the current file and parks the target in pendingLoadFileName, and the saver receiver
 * starts that load once the save ends. Most CacheStore methods forward to the inner cache and
 * return empty, false or NONE when it is null, which it is after onDestroy.
 */
package com.raldabex.nad.apps;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Inner store that holds the entries. It is replaced wholesale when a load completes and set
	 * to null in onDestroy, which is why every forwarding method checks it.
	 */
	CacheStore cache;
	/**
	 * Name of the file a save is in flight for. Saver broadcasts act only when their FILENAME
	 * matches it, and a second startSaving for the same name is ignored.
	 */
	String savingFileName;
	boolean saving;
	/**
	 * File the current cache was loaded from, set only when a load completes. setItem and
	 * onDestroy save to it; empty means no cache file has been loaded yet.
	 */
	String pendingSaveFileName = "";
	/**
	 * File to load once the running save ends; it is cleared when that load starts.
	 */
	String pendingLoadFileName = "";
	/**
	 * Name of the file a load is in flight for; loader broadcasts with any other FILENAME are
	 * ignored.
	 */
	String loadingFileName;
	boolean loading;

	private final Handler handler = new Handler();

	CacheListener listener;

	/**
	 * A null receiver means it is not registered: onCreate registers only null ones, and onDestroy
	 * unregisters them and nulls them again.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	public AudioCacheService() {
		super();
		cache = new AudioCacheMap();
	}

	/**
	 * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts sent from
	 * outside the app are not delivered to it; older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Sends the whole map to AudioCacheSaver as a parcelable extra, so the inner cache must be an
	 * AudioCacheMap or the cast fails. Empty names and a null cache are ignored. Because the guard
	 * rejects empty names, the reset value "" of savingFileName can never match here.
	 */
	private void startSaving(String fileName) {
		if (fileName == null || fileName.length() == 0 || cache == null) {
			return;
		}

		if (fileName.equals(savingFileName)) {
			// Already saving this filename
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);

		intent.putExtra("com.raldabex.nad.apps.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.raldabex.nad.apps.extra.FILENAME", fileName);

		// Recorded before startService so that the saver's result broadcast finds the name already
		// set.
		saving = true;
		savingFileName = fileName;

		startService(intent);
	}

	/**
	 * Only the file name goes to AudioCacheLoader; the loaded map comes back in its LOADED
	 * broadcast and is installed by AudioCacheLoaderReceiver.
	 */
	final void startLoading(String fileName) {
		if (fileName == null || fileName.length() == 0 || cache == null) {
			return;
		}

		if (fileName.equals(loadingFileName)) {
			// Already loading this filename
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra("com.raldabex.nad.apps.extra.FILENAME", fileName);

		loading = true;
		loadingFileName = fileName;

		startService(intent);

		// Example: with "a" current, setItem("b") parks "b"; once the save of "a" reports back,
		// the saver receiver calls startLoading("b"), and this clears the parked name.
		if (fileName.equals(pendingLoadFileName)) {
			// It is no longer pending
			pendingLoadFileName = "";
		}
	}

	/**
	 * Chooses between three cases. With no current file, it loads directly. For a different name,
	 * it parks the name and saves the current file first. For the current name, it only drops any
	 * parked load. If a save of the current file is already running, startSaving ignores the
	 * repeat, but the parked name is still loaded when that save ends.
	 */
	public final void setItem(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			// Nothing to do
			return;
		}
		if (pendingSaveFileName == null || pendingSaveFileName.length() == 0) {
			// No current cache file yet
			startLoading(fileName);
		}
		else if (!fileName.equals(pendingSaveFileName)) {
			// If we have to switch caches, save the current one first
			pendingLoadFileName = fileName;
			startSaving(pendingSaveFileName);
		} else {
			// Nothing to do, this is already the current cache
			pendingLoadFileName = "";
		}
	}
	
	/**
	 * Returns false only for bad input, a null cache, no network, or a URI that is not cached; it
	 * returns true otherwise, even when nothing is deleted. With no stored path, no change is
	 * made. When the file is already gone, the entry is reset to not downloaded and READY right
	 * away. Otherwise a FileDeleteTask deletes it in the background and reports to a
	 * FileDeleteCallback that holds this service, the URI and the path.
	 */
	public final boolean deleteCached(String fromURI) {
		if (cache == null || fromURI == null || fromURI.length() == 0) {
			return false;
		}

		if (!NetworkChecker.isConnected()) {
			return false;
		}

		if (!cache.isCached(fromURI)) {
			return false;
		}

		String fromPath = cache.getFilePath(fromURI);
		if (fromPath == null || fromPath.length() == 0) {
			return true;
		}
		if (!(new File(fromPath)).exists()) {
			cache.setDownloaded(fromURI, false);
			cache.setStatus(fromURI, CacheStatus.READY);
			return true;
		}
		FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback(this, fromURI, fromPath));
		task.execute(fromPath);
		return true;
	}

	/**
	 * Only a DOWNLOADING entry produces a CANCEL intent to FileDownloader; QUEUED and every other
	 * status are left untouched here. The outcome returns as a CANCELLED broadcast handled by
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromURI) {
		if (cache == null || fromURI == null || fromURI.length() == 0) {
			return;
		}
		CacheStatus status = cache.getStatus(fromURI);
		if (status == CacheStatus.QUEUED) {
			return;
		}
		if (status == CacheStatus.DOWNLOADING) {
			Intent intent = new Intent("com.raldabex.nad.apps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.raldabex.nad.apps.extra.FROM_URI", fromURI);
			startService(intent);
		}
	}

	@Override
	public final String getFilePath(String fromURL) {
		return cache != null ? cache.getFilePath(fromURL) : "";
	}

	@Override
	public final String generatePath(String fromURL) {
		return cache != null ? cache.generatePath(fromURL) : "";
	}

	/**
	 * Returns true when a download was started or the file is already present, and false for bad
	 * input, a null cache, or no network. With overwrite false, a cached entry whose file still
	 * exists is marked READY and announced with ALREADY_IN_CACHE instead of being fetched again,
	 * and that path needs no network.
	 */
	public final boolean download(String fromURI, boolean overwrite, boolean autoplay) {
		if (cache == null || fromURI == null || fromURI.length() == 0) {
			return false;
		}
		// Check if the file had already been downloaded, unless we're overwriting
		if (!overwrite) {
			if (cache.isCached(fromURI)) {
				String path = cache.getFilePath(fromURI);
				// Check whether file actually exists in the cache
				File f = new File(path);
				if (f.exists()) {
					// Set it ready to be played
					cache.setStatus(fromURI, CacheStatus.READY);
					// Fake the broadcast
					Intent intent = new Intent();
					intent.setAction("com.raldabex.nad.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.setPackage(getPackageName());
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.raldabex.nad.apps.extra.FROM_URI", fromURI);
					intent.putExtra("com.raldabex.nad.apps.extra.TO_PATH", path);
					intent.putExtra("com.raldabex.nad.apps.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					// Already in cache
					return true;
				}
			}
		}
		// The network is checked only after the cache shortcut, so files already present can be
		// served offline.
		if (!NetworkChecker.isConnected()) {
			return false;
		}
		// Setup cache for this file
		cache.setStatus(fromURI, CacheStatus.QUEUED);
		// Create cache dir if it doesn't exist yet
		(new File(cache.getCacheDirectory())).mkdirs();

		// The new path is stored in the entry before the downloader starts, so the TO_PATH extra
		// and later getFilePath calls agree.
		String toPath = cache.generatePath(fromURI);
		cache.setFilePath(fromURI, toPath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.raldabex.nad.apps.extra.FROM_URI", fromURI);
		intent.putExtra("com.raldabex.nad.apps.extra.TO_PATH", cache.getFilePath(fromURI));
		// Asks for audio types and passes text/html as an unacceptable MIME type; how
		// FileDownloader applies these is up to that service.
		intent.putExtra("com.raldabex.nad.apps.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.raldabex.nad.apps.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.raldabex.nad.apps.extra.OVERWRITE", overwrite);
		ArrayList<String> list = new ArrayList<String>();
		list.add("text/html");
		intent.putStringArrayListExtra("com.raldabex.nad.apps.extra.UNACCEPTABLE_MIME_TYPES", list);
		startService(intent);

		return true;
	}

	@Override
	public final boolean isCached(String fromURI) {
		return cache != null ? cache.isCached(fromURI) : false;
	}

	@Override
	public final boolean contains(String fromURI) {
		return cache != null ? cache.contains(fromURI) : false;
	}

	@Override
	public final void setFilePath(String fromURI, String filePath) {
		if (cache != null) {
			cache.setFilePath(fromURI, filePath);
		}
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final CacheStatus getStatus(String fromURI) {
		return cache != null ? cache.getStatus(fromURI) : CacheStatus.NONE;
	}

	@Override
	public final void setStatus(String fromURI, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(fromURI, status);
		}
	}

	@Override
	public final void setProgress(String fromURI, int progress) {
		if (cache != null) {
			cache.setProgress(fromURI, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(String fromURI, int progress,
			CacheStatus status) {
		if (cache != null) {
			cache.setProgressAndStatus(fromURI, progress, status);
		}
	}

	@Override
	public final CacheItem getItem(String fromURI) {
		return cache != null ? cache.getItem(fromURI) : CacheItem.empty();
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a new ServiceBinder that wraps this instance.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// Replaces a missing cache or the shared AudioCacheMap.EMPTY with a fresh map before
		// attaching the service listener.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.raldabex.nad.apps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.raldabex.nad.apps.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.raldabex.nad.apps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.raldabex.nad.apps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			registerAppReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.raldabex.nad.apps.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.raldabex.nad.apps.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.raldabex.nad.apps.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			registerAppReceiver(saverReceiver, filter);
			// Saving state is cleared together with registration, so no stale save name blocks a
			// new startSaving.
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.raldabex.nad.apps.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.raldabex.nad.apps.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.raldabex.nad.apps.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			registerAppReceiver(loaderReceiver, filter);
			loading = false;
			loadingFileName = "";
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// Runs after the flags are cleared, so the equals check in startSaving cannot skip it, and
		// before cache is nulled, since startSaving returns on a null cache. An empty
		// pendingSaveFileName makes it do nothing. The receiver is already gone, so this instance
		// never sees that save's result.
		startSaving(pendingSaveFileName);

		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string. START and SET_ITEM only return, and SAVE_CACHE and
		// LOAD_CACHE fall back to a default file name when FILENAME is missing or empty. Every
		// path returns START_NOT_STICKY, so the system does not recreate the service after killing
		// it.
		String action = intent.getAction();
		if (action.equals("com.raldabex.nad.apps.AudioCache.action.START")){
			return Service.START_NOT_STICKY;
		}
		if (action.equals("com.raldabex.nad.apps.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.raldabex.nad.apps_cache.dat";
			}
			startSaving(fileName);
			return Service.START_NOT_STICKY;
		}
		if (action.equals("com.raldabex.nad.apps.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.raldabex.nad.apps_cache.dat";
			}
			startLoading(fileName);
			return Service.START_NOT_STICKY;
		}
		if (action.equals("com.raldabex.nad.apps.AudioCache.action.SET_ITEM")) {
			return Service.START_NOT_STICKY;
		}
		if (action.equals("com.raldabex.nad.apps.AudioCache.action.DOWNLOAD")) {
			String fromURL = intent.getStringExtra("com.raldabex.nad.apps.extra.FROM_URI");
			boolean overWrite = intent.getBooleanExtra("com.raldabex.nad.apps.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("com.raldabex.nad.apps.extra.AUTOPLAY", false);
			download(fromURL, overWrite, autoplay);
			return Service.START_NOT_STICKY;
		}
		if (action.equals("com.raldabex.nad.apps.AudioCache.action.DELETE")) {
			String fromURL = intent.getStringExtra("com.raldabex.nad.apps.extra.FROM_URI");
			deleteCached(fromURL);
			return Service.START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Each broadcast helper limits delivery to this package with setPackage and adds
	 * CATEGORY_DEFAULT so that filters declaring that category match.
	 */
	final void broadcastDownloaded(String uri, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.raldabex.nad.apps.AudioCache.broadcast.DOWNLOADED");
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.raldabex.nad.apps.extra.FROM_URI", uri);
		intent.putExtra("com.raldabex.nad.apps.extra.TO_PATH", path);
		intent.putExtra("com.raldabex.nad.apps.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.raldabex.nad.apps.AudioCache.broadcast.DELETED");
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.raldabex.nad.apps.extra.FROM_URI", uri);
		intent.putExtra("com.raldabex.nad.apps.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.raldabex.nad.apps.AudioCache.broadcast.DOWNLOADING");
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.raldabex.nad.apps.extra.FROM_URI", uri);
		intent.putExtra("com.raldabex.nad.apps.extra.TO_PATH", path);
		sendBroadcast(intent);
	}
	
	/**
	 * Carries the message in ERROR_MESSAGE and the URI in FILE under the same ERROR action as the
	 * other error broadcasts.
	 */
	final void broadcastErrorWithMessage(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.raldabex.nad.apps.AudioCache.broadcast.ERROR");
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.raldabex.nad.apps.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.raldabex.nad.apps.extra.FILE", uri);
		sendBroadcast(intent);
	}
	
	final void broadcastStatusChange(String uri, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.raldabex.nad.apps.AudioCache.broadcast.STATUS_CHANGE");
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum constant's name, so receivers can turn it back with
		// CacheStatus.valueOf.
		intent.putExtra("com.raldabex.nad.apps.extra.STATUS", status.name());
		intent.putExtra("com.raldabex.nad.apps.extra.FILE", uri);
		sendBroadcast(intent);
	}
	
	final void broadcastErrorForFile(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.raldabex.nad.apps.AudioCache.broadcast.ERROR");
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.raldabex.nad.apps.extra.FILE", fileName);
		sendBroadcast(intent);
	}
	
	/**
	 * An empty FILE extra marks an error not tied to any file.
	 */
	final void broadcastGenericError() {
		Intent intent = new Intent();
		intent.setAction("com.raldabex.nad.apps.AudioCache.broadcast.ERROR");
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.raldabex.nad.apps.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.raldabex.nad.apps.AudioCache.broadcast.CANCELLED");
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.raldabex.nad.apps.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.raldabex.nad.apps.AudioCache.broadcast.LOADED");
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.raldabex.nad.apps.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.raldabex.nad.apps.AudioCache.broadcast.SAVED");
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.raldabex.nad.apps.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	@Override
	public final void setDownloaded(String fromURL, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fromURL, downloaded);
		}
	}

	@Override
	public final String getTempPath(String fromURI) {
		return cache != null ? cache.getTempPath(fromURI) : "";
	}

	/**
	 * Saved, cancelled and error outcomes all end the save the same way and then start any parked
	 * load. They differ only in the broadcast sent on: SAVED, CANCELLED, or the generic ERROR.
	 * Broadcasts for a name other than the one being saved are ignored.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName;
			if ("com.raldabex.nad.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(service.savingFileName)) {
					service.broadcastSaved(fileName);
					service.saving = false;
					service.savingFileName = "";
					// If a Load() is waiting, fire it right away
					if (service.pendingLoadFileName != null && service.pendingLoadFileName.length()>0) {
						service.startLoading(service.pendingLoadFileName);
						service.pendingLoadFileName = "";
					}
				}
			}
			else if ("com.raldabex.nad.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Extract filename
				fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(service.savingFileName)) {
					service.broadcastCancelled(fileName);
					service.saving = false;
					service.savingFileName = "";
					// If a Load() is waiting, fire it right away
					if (service.pendingLoadFileName != null && service.pendingLoadFileName.length()>0) {
						service.startLoading(service.pendingLoadFileName);
						service.pendingLoadFileName = "";
					}
				}
			}
			else if ("com.raldabex.nad.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Extract filename
				fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(service.savingFileName)) {
					// broadcast the error
					service.broadcastGenericError();
					service.saving = false;
					service.savingFileName = "";
					// If a Load() is waiting, fire it right away
					if (service.pendingLoadFileName != null && service.pendingLoadFileName.length()>0) {
						service.startLoading(service.pendingLoadFileName);
						service.pendingLoadFileName = "";
					}
				}
			}
		}
		
	}

	/**
	 * On LOADED, the parcelable map in the intent replaces the service's cache, and the loaded
	 * name becomes pendingSaveFileName, the file later saves go to. CANCELLED and ERROR leave both
	 * the cache and pendingSaveFileName as they were.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName;
			AudioCacheMap loadedCache;
			if ("com.raldabex.nad.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Extract filename
				fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(service.loadingFileName)) {
					// Set before the cache swap, so setItem treats this file as current from now
					// on.
					service.pendingSaveFileName = fileName;

					loadedCache = intent.getParcelableExtra("com.raldabex.nad.apps.extra.AUDIO_CACHE");
					service.cache = loadedCache;
					if (fileName.equals(service.pendingLoadFileName)) {
						service.pendingLoadFileName = "";
					}
					// Listen to changes of the loaded cache
					service.cache.setListener(new CacheLoadedListener(this));
					// Notify any other listeners
					service.broadcastLoaded(fileName);

					service.loading = false;
					service.loadingFileName = "";
				}
			}
			else if ("com.raldabex.nad.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(service.loadingFileName)) {
					service.broadcastCancelled(fileName);
					service.loading = false;
					service.loadingFileName = "";
				}
			}
			else if ("com.raldabex.nad.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Extract filename
				fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(service.loadingFileName)) {
					service.broadcastGenericError();
					service.loading = false;
					service.loadingFileName = "";
				}
			}
		}
		
	}

	/**
	 * Acts only on URIs the cache already contains. DOWNLOADING sets that status and
	 * re-broadcasts. DOWNLOADED marks the entry downloaded, sets DOWNLOADED, and re-broadcasts
	 * with the autoplay flag. CANCELLED only sets the status. ERROR sets the status and sends an
	 * error broadcast.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		
		final AudioCacheService service;
		
		
		
		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromURI;
			String toPath;
			boolean autoplay;
			if ("com.raldabex.nad.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromURI = intent.getStringExtra("com.raldabex.nad.apps.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {
					toPath = intent.getStringExtra("com.raldabex.nad.apps.extra.TO_PATH");
					service.cache.setStatus(fromURI, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(fromURI, toPath);
				}
			}
			// This starts a new if rather than an else-if, but the actions differ, so at most one
			// branch runs for a given intent.
			if ("com.raldabex.nad.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Change cache status
				fromURI = intent.getStringExtra("com.raldabex.nad.apps.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {
					toPath = intent.getStringExtra("com.raldabex.nad.apps.extra.TO_PATH");
					service.cache.setDownloaded(fromURI, true);
					service.cache.setStatus(fromURI, CacheStatus.DOWNLOADED);
					autoplay = intent.getBooleanExtra("com.raldabex.nad.apps.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromURI, toPath, autoplay);
				}
			} else if ("com.raldabex.nad.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromURI = intent.getStringExtra("com.raldabex.nad.apps.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {
					service.cache.setStatus(fromURI, CacheStatus.CANCELLED);
				}
			} else if ("com.raldabex.nad.apps.FileDownloader.broadcast.ERROR".equals(action)) {
				fromURI = intent.getStringExtra("com.raldabex.nad.apps.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {
					service.cache.setStatus(fromURI, CacheStatus.ERROR);
					String message = intent.getStringExtra("com.raldabex.nad.apps.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is passed to broadcastErrorForFile; a missing or
					// empty one produces the generic error with an empty FILE extra.
					if (message != null && message.length()>0) {
						// We have specific error
						service.broadcastErrorForFile(message);
					}
					else {
						// No specific info: simply broadcast generic error
						service.broadcastGenericError();
					}
				}
			}
		}
		
	}
}
