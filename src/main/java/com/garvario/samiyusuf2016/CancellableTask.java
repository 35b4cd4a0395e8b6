/*
 * Brings the cache service's entries in line with the screen's playlist in the background, then
 * refreshes the list if any entry changed. For each playlist item it clears the cached flag of a
 * copy that should not stay, requests a download for a QUEUED remote item while the network is up,
 * sets stale PLAYING or STREAMING states to STOPPED, and copies the audio service's playback state
 * onto the item it is playing. With no audio service bound, only the cached flags are checked. The
 * audio field must be set before execute.
 */
package com.garvario.samiyusuf2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CancellableTask extends AsyncTask 
{
	Audio62966 audio;
	
	@Override
	protected Object doInBackground(Object[] params)
	{
		boolean result = false;
		
		if ((audio.playlist != null) && (audio.cacheService != null))
		{
			boolean cachingAllowed = NetworkUtil.isCachingAllowed();
			boolean networkAvailable = NetworkUtil.isNetworkAvailable(audio);
			
			if (audio.audioService != null)
			{
				boolean refPlaylistMatch = audio.playlist.hasSameItems(audio.audioService.getPlaylist());
				// The service's current item is only compared against rows when both lists hold
				// the same items.
				AudioItem currentItem = refPlaylistMatch ? audio.audioService.getCurrentItem() : AudioItem.empty();
				
				// A cancel stops the loop between items, so result covers only the items visited
				// so far.
				for (int x=0, length = audio.playlist.size(); (x<length) && !isCancelled(); x++) 
				{
					AudioItem item = audio.playlist.getItem(x);
					if (item != null) 
					{
						String key = item.getUri();
						boolean playingItem = item.isSameItem(currentItem);

						// Keep the cache clean while we're here.
						if (audio.cacheService.isTracked(key))
						{
							CacheItem ci = audio.cacheService.getItem(key);
							// Completed entries are deleted, except offline versions while caching
							// is allowed.
							if (ci.isCached() && !(cachingAllowed && audio.isFileCached(key)))
							{
								audio.cacheService.setCached(key, false);
								result = true;
							}
							
							CacheState state = ci.getState();
							
							if (networkAvailable && (state == CacheState.QUEUED))
							{
								if (item.isCacheable() && !item.getSourceType().isLocal())
								{
									audio.cacheService.download(item.getUri(), false, false);
								}
							}
							else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
							{
								// The state is stale unless this is the item the service is playing.
								if (!refPlaylistMatch || !playingItem)
								{
									audio.cacheService.setStatus(key, CacheState.STOPPED);
									result = true;
								}
							}
						}
						
						// Mirror the service's playback state on the item it is playing.
						if (refPlaylistMatch && playingItem)
						{
							if (audio.audioService.isPlaying())
							{
								if (audio.audioService.isStreaming())
								{
									audio.cacheService.setStatus(key, CacheState.STREAMING);
									result = true;
								}
								else
								{
									audio.cacheService.setStatus(key, CacheState.PLAYING);
									result = true;
								}
							}
							else
							{
								// A stopped or preparing service leaves the item's state as it
								// was.
								if (audio.audioService.isPaused())
								{
									audio.cacheService.setStatus(key, CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
			}
			else
			{
				for (int x=0, length = audio.playlist.size(); (x<length) && !isCancelled(); x++) 
				{
					AudioItem item = audio.playlist.getItem(x);
					if (item == null) continue;
					String key = item.getUri();
					
					if (audio.cacheService.isTracked(key) && audio.cacheService.getItem(key).isCached()
							&& !(cachingAllowed && audio.isFileCached(key)))
					{
						audio.cacheService.setCached(key, false);
						result = true;
					}
				}
			}
		}
		
		return new Boolean(result);
	}
	
	@Override
	protected void onCancelled()
	{
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		boolean changed = (Boolean)result;
		
		// Redrawing after a cancel is skipped, as is redrawing when no entry changed.
		if (!isCancelled() && changed)
		{
			BaseAdapter adapter = (BaseAdapter)audio.getListAdapter(); 
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
}
