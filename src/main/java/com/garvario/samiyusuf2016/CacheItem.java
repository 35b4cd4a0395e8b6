package com.garvario.samiyusuf2016;

import java.io.Serializable;

// Cache entry of one track: its state, saved position, local path and whether the copy is complete.
public class CacheItem implements Serializable {
	CacheState state = CacheState.NONE;
	int progress;
	String path = "";
	boolean cached;

	public static CacheItem empty() {
		return new CacheItem();
	}

	public CacheState getState() {
		return state;
	}

	public boolean isCached() {
		return cached;
	}
}
