package com.garvario.samiyusuf2016;

// Reports state changes of the service's cache map by broadcast.
final class CacheMapListener implements CacheListener {
	final AudioCacheService service;

	CacheMapListener(AudioCacheService service) {
		this.service = service;
	}

	public void onStatusChanged(String id, CacheState state) {
		service.broadcastStatusChange(id, state);
	}
}
