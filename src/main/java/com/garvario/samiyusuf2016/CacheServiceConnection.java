/*
 * Connects the audio activity to its cache service. On connect it takes the service from the
 * binder, sets cacheBound and asks the service to load the activity's cache file. On disconnect it
 * clears cacheBound and the adapter holder. Both paths finish by calling getPlaylistMode.
 */
package com.garvario.samiyusuf2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio62901 activity;
    
    CacheServiceConnection(final Audio62901 audioActivity) {
        activity = audioActivity;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        // The cast expects the binder to be a ServiceBinder; any other IBinder throws
        // ClassCastException.
        ServiceBinder binder = (ServiceBinder) service;
        activity.cacheService = (AudioCacheService) binder.getService();
        activity.cacheBound = true;
        activity.cacheService.requestLoad("Audio62901_cache.dat");
        activity.getPlaylistMode();
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        activity.cacheBound = false;
        Audio62901.clearAdapterHolder(activity);
        activity.getPlaylistMode();
    }
}
