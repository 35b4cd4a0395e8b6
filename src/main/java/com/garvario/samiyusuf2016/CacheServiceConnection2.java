/*
 * Keeps the activity's cache-service fields in step with the binding: connecting stores the
 * service, sets cacheBound and asks it to load the cache file, while disconnecting clears
 * cacheBound and the adapter holder; both end by calling getPlaylistMode.
 */
package com.garvario.samiyusuf2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Inner class for responding to binding and unbinding of the Cache Service.
final class CacheServiceConnection2 implements ServiceConnection {
	final Audio62959 activity;

	CacheServiceConnection2(Audio62959 instance) {
		activity = instance;
	}
	
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// The casts expect a ServiceBinder whose service is an AudioCacheService; any other binder
		// throws ClassCastException here, before cacheBound is set.
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		activity.cacheBound = true;
		activity.audioCacheService.requestLoad("Audio62959_cache.dat");
		activity.getPlaylistMode();
	}
	
	public final void onServiceDisconnected(ComponentName className) {
		activity.cacheBound = false;
		Audio62959.clearAdapterHolder(activity);
		activity.getPlaylistMode();
	}
}
