package com.garvario.samiyusuf2016;

// Binder handed out by AudioCacheService; its connections read the service through ServiceBinder.
public class CacheBinder extends ServiceBinder {
	public CacheBinder(AudioCacheService service) {
		super(service);
	}
}
