package com.garvario.samiyusuf2016;

// After FileDeleteTask: resets the map entry of a deleted copy and reports it, or reports the error.
final class FileDeleteCallback {
	final AudioCacheService service;
	final String fromUrl, filename;

	FileDeleteCallback(AudioCacheService service, String fromUrl, String filename) {
		this.service = service;
		this.fromUrl = fromUrl;
		this.filename = filename;
	}

	void onFileDeleted(boolean deleted) {
		if (deleted) {
			service.setCached(fromUrl, false);
			service.setStatus(fromUrl, CacheState.READY);
			service.broadcastDeleted(fromUrl, filename);
		} else {
			service.broadcastErrorFile(filename);
		}
	}
}
