package com.raldabex.nad.apps;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheStore held in memory: a map from URI to CacheItem. It travels between the services as
 * a Parcelable, and its parcelled form is what the cache files hold. The listener is not
 * parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * The shared empty map. AudioCacheService.onCreate replaces it with a map it can write to.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	private CacheItem item(String fromURI) {
		CacheItem item = items.get(fromURI);
		if (item == null) {
			item = new CacheItem();
			items.put(fromURI, item);
		}
		return item;
	}

	@Override
	public String getFilePath(String fromURI) {
		return getItem(fromURI).filePath;
	}

	/**
	 * A path in the cache directory, named from the URI so that each URI has its own file.
	 */
	@Override
	public String generatePath(String fromURI) {
		String name = UUID.nameUUIDFromBytes(fromURI.getBytes(StandardCharsets.UTF_8)).toString();
		return new File(getCacheDirectory(), name).getAbsolutePath();
	}

	@Override
	public boolean isCached(String fromURI) {
		return getItem(fromURI).downloaded;
	}

	@Override
	public boolean contains(String fromURI) {
		return items.containsKey(fromURI);
	}

	@Override
	public void setFilePath(String fromURI, String filePath) {
		item(fromURI).filePath = filePath;
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "com.raldabex.nad.apps/audio").getAbsolutePath();
	}

	@Override
	public CacheStatus getStatus(String fromURI) {
		return getItem(fromURI).status;
	}

	@Override
	public void setStatus(String fromURI, CacheStatus status) {
		CacheItem item = item(fromURI);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChange(fromURI, status);
			}
		}
	}

	@Override
	public void setProgress(String fromURI, int progress) {
		item(fromURI).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String fromURI, int progress, CacheStatus status) {
		item(fromURI).progress = progress;
		setStatus(fromURI, status);
	}

	@Override
	public CacheItem getItem(String fromURI) {
		CacheItem item = items.get(fromURI);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setDownloaded(String fromURI, boolean downloaded) {
		item(fromURI).downloaded = downloaded;
	}

	/**
	 * Where a partial download of the URI goes: HttpHelper.download writes beside the target
	 * file and renames it once the transfer is complete.
	 */
	@Override
	public String getTempPath(String fromURI) {
		return HttpHelper.tempFile(new File(generatePath(fromURI))).getAbsolutePath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.filePath);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int i = source.readInt(); i > 0; i--) {
				CacheItem item = map.item(source.readString());
				item.filePath = source.readString();
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.downloaded = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
