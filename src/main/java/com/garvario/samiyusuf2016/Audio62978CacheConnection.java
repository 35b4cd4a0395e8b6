package com.garvario.samiyusuf2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * <p>Handles the initialization and completion of the connection to the cache service.</p>
 *
 * <p>Automatically called when {@link android.content.Context#bindService(android.content.Intent, android.content.ServiceConnection, int)}
 * or {@link android.content.Context#unbindService(ServiceConnection)}
 * is called on <code>player</code> for the {@link AudioCacheService}.</p>
 */
final class Audio62978CacheConnection implements ServiceConnection {

	/** Parent player instance. */
	private final Audio62978 player;

	Audio62978CacheConnection(Audio62978 player) {
		this.player = player;
	}

	/**
	 * audioCacheService is assigned before requestLoad is called on it. cacheServiceBound stays true
	 * while connected.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder rawBinder) {
		// This is called when the connection with the service has been
		// established, giving us the service object we can use to
		// interact with the service.  Because we have bound to a explicit
		// service that we know is running in our own process, we can
		// cast its IBinder to a concrete class and directly access it.
		ServiceBinder binder = (ServiceBinder)rawBinder;
		player.audioCacheService = (AudioCacheService)binder.getService();
		player.cacheServiceBound = true;

		// Each player class passes its own file name, so each loads separate cache data.
		player.audioCacheService.requestLoad("Audio62978_cache.dat");
		
		player.getPlaylistMode();
	}

	/**
	 * On disconnect, the GUI drops its cache data, but audioCacheService keeps its last reference.
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
		// This is called when the connection with the service has been
		// unexpectedly disconnected -- that is, its process crashed.
		player.cacheServiceBound = false;

		// Clear the cache service data held in the GUI
		player.playlistAdapterHolder = null;

		player.getPlaylistMode();
	}
}
