package com.garvario.samiyusuf2016;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache map: one CacheItem per track URI. Setters add an item for an unknown URI, getters
 * answer with an empty item. It travels to AudioCacheSaver as a Parcelable; its items are stored
 * and read back by Java serialization.
 */
public class AudioCacheMap implements CacheManager, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	private CacheListener listener;

	private CacheItem item(String id) {
		CacheItem item = items.get(id);
		if (item == null)
			items.put(id, item = new CacheItem());
		return item;
	}

	public CacheItem getItem(String id) {
		CacheItem item = items.get(id);
		return (item != null) ? item : CacheItem.empty();
	}

	// The app's own directory on external storage, which needs no Context to find.
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.garvario.samiyusuf2016/cache").getPath();
	}

	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	public void setProgress(String id, int progress) {
		item(id).progress = progress;
	}

	public void setStatusWithProgress(String id, int progress, CacheState state) {
		setProgress(id, progress);
		setStatus(id, state);
	}

	public void setStatus(String id, CacheState state) {
		item(id).state = state;
		if (listener != null)
			listener.onStatusChanged(id, state);
	}

	public void setPath(String id, String path) {
		item(id).path = path;
	}

	public void setCached(String id, boolean cached) {
		item(id).cached = cached;
	}

	public boolean isTracked(String id) {
		return items.containsKey(id);
	}

	public boolean isCached(String id) {
		return getItem(id).isCached();
	}

	public CacheState getStatus(String id) {
		return getItem(id).getState();
	}

	public String getPath(String id) {
		return getItem(id).path;
	}

	// File name of the local copy, made from the URI.
	public String getAlias(String id) {
		return Integer.toHexString(id.hashCode());
	}

	public String getFileName(String id) {
		return new File(getCacheDirPath(), getAlias(id)).getPath();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.items.putAll((Map<String, CacheItem>) in.readSerializable());
			return map;
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
