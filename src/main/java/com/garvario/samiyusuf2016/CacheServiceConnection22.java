/*
 * Follows the binding to the audio cache service for an Audio62966 activity: on connect it stores
 * the service, sets hasAudioCache and asks the service to load this activity's cache file; on
 * disconnect it clears the flag and the adapter holder. Both paths end by calling getShuffleMode.
 */
package com.garvario.samiyusuf2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection22 implements ServiceConnection
{
	final Audio62966 audio;
	
	CacheServiceConnection22(Audio62966 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName classname, IBinder service)
	{
		audio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
		audio.hasAudioCache = true;
		// The file name is tied to this activity, keeping its cache data apart from the file that
		// Audio62965 loads.
		audio.cacheService.requestLoad("Audio62966_cache.dat");
		
		audio.getShuffleMode();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName classname)
	{
		// The flag is cleared first, so it is already false while playlistAdapterHolder is cleared.
		audio.hasAudioCache = false;
		audio.playlistAdapterHolder = null;

		audio.getShuffleMode();
	}
}
