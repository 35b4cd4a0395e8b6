/*
 * Follows the binding to the audio cache service for an Audio62965 activity: on connect it stores
 * the service, sets hasAudioCache and requests this activity's cache file; on disconnect it clears
 * the flag and lets the activity handle the loss.
 */
package com.garvario.samiyusuf2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection
{
	final Audio62965 audio;
	
	CacheServiceConnection3(Audio62965 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName classname, IBinder service)
	{
		audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		audio.hasAudioCache = true;
		audio.audioCacheService.requestLoad("Audio62965_cache.dat");
		
		audio.getShuffleMode();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName classname)
	{
		// The flag is cleared before handleCacheDisconnect runs, so that method already sees no
		// cache available.
		audio.hasAudioCache = false;
		audio.handleCacheDisconnect();

		audio.getShuffleMode();
	}
}
