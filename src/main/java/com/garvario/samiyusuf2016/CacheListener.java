package com.garvario.samiyusuf2016;

// Told by a CacheManager whenever the state of one of its items changes.
public interface CacheListener {
	void onStatusChanged(String id, CacheState state);
}
