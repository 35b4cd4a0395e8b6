/*
 * Declares the per-URI cache bookkeeping that AudioCacheMap implements: state, progress, local
 * path and completion flag, plus the cache directory and the alias file name derived from each
 * URI.
 */
package com.garvario.samiyusuf2016;

// Keeps the cache state of tracks, keyed by their URI.
public interface CacheManager {
	CacheItem getItem(String id);
	String getCacheDirPath();
	void setListener(CacheListener listener);
	void setProgress(String id, int progress);
	void setStatusWithProgress(String id, int progress, CacheState state);
	void setStatus(String id, CacheState state);
	void setPath(String id, String path);
	void setCached(String id, boolean cached);
	boolean isTracked(String id);
	boolean isCached(String id);
	CacheState getStatus(String id);
	String getPath(String id);
	String getAlias(String id);
	String getFileName(String id);
}
