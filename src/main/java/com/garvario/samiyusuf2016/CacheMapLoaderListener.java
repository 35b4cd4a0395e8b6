package com.garvario.samiyusuf2016;

// Reports state changes of a cache map that AudioCacheLoader brought in, by broadcast.
final class CacheMapLoaderListener implements CacheListener {
	final AudioCacheService$AudioCacheLoaderReceiver receiver;

	CacheMapLoaderListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	public void onStatusChanged(String id, CacheState state) {
		receiver.service.broadcastStatusChange(id, state);
	}
}
