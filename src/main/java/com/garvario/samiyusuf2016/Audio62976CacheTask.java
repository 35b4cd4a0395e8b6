package com.garvario.samiyusuf2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task that synchronizes the playlist with the cache service.
 *
 * <p>For each track in the playlist, this task checks the cache service for a cache entry.
 * Cached files are dropped when caching is not allowed (unless kept cached), queued files are
 * downloaded when queueing is allowed, and the cache state of the current track follows the
 * playback state of the audio service.</p>
 *
 * <p>If the playlist track adapter is found, it is triggered to refresh the UI afterwards.</p>
 */
final class Audio62976CacheTask extends AsyncTask<Object, Object, Object> {

	/** Parent player instance. */
	Audio62976 player;

	/**
	 * Runs on a worker thread and returns Boolean true only when some cache entry changed, so
	 * onPostExecute refreshes the list only then.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		// Nothing to do without a playlist and a cache service
		if(player.playlist == null || player.audioCacheService == null) {
			// Returning false keeps onPostExecute from touching the adapter.
			return new Boolean(false);
		}
		
		// Check if caching and queueing is allowed
		boolean cachingOK = NetworkUtil.isCachingAllowed();
		// Both flags are read once per run, so a network change during the loop only takes effect
		// on the next run.
		boolean queueingOK = NetworkUtil.isNetworkAvailable(player);

		// Retrieve cache info for each track
		boolean updated = false;
		// With a bound service the playback states are also synced; without one the else branch
		// only prunes cached files.
		if(player.audioService != null) {
			// Check whether the service plays this playlist and which entry is the current one
			boolean servicePlaysPlaylist = player.playlist.hasSameItems(player.audioService.getPlaylist());
			// When the service plays another playlist, AudioItem.empty() is the compared entry and
			// servicePlaysPlaylist is false, so no entry is treated as current.
			AudioItem currentEntry = servicePlaysPlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();

			// The size is read once and entries are read by index; a null entry is skipped rather
			// than ending the loop.
			int count = player.playlist.size();
			for(int n = 0; n < count; n++) {
				// Quit if a cancellation was requested
				if(isCancelled()) { break; }

				// Retrieve current track
				AudioItem entry = player.playlist.getItem(n);
				if(entry == null) { continue; }
				String file = entry.getUri();

				// If this entry is the current entry on the player we'll use this in a few comparisons
				boolean entryIsCurrent = entry.isSameItem(currentEntry);

				// Retrieve the cache entry if available
				CacheItem cacheItem = null;
				// get is called only for files the cache service already knows, so cacheItem stays
				// null for unknown files.
				if(player.audioCacheService.isTracked(file)) {
					cacheItem = player.audioCacheService.getItem(file);
				}

				// A cached file survives only when caching is allowed and the file is kept cached.
				// For example, a kept-cached file with caching disallowed is still dropped.
				if(cacheItem != null) {
					// If item is cached but caching is disabled, remove cached files (except if always cached)
					if(cacheItem.isCached() &&
							!(cachingOK && player.isCached(file))) {
						player.audioCacheService.setCached(file, false);
						updated = true;
					}

					// The state comes from the item read before setCached, so dropping the file
					// does not affect the checks below.
					CacheState itemState = cacheItem.getState();

					// Stop playing or streaming states of entries that are not current
					if(!(queueingOK && itemState == CacheState.QUEUED)) {
						// Every state except a QUEUED entry with queueing allowed comes here. Only
						// PLAYING or STREAMING entries that are not current become STOPPED.
						if((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) && (!servicePlaysPlaylist || !entryIsCurrent)) {
							player.audioCacheService.setStatus(file, CacheState.STOPPED);
							updated = true;
						}
					} else {
						// If queueing is allowed and the file is queued, start downloading this file
						if(entry.isCacheable()) {
							// Only cacheable entries with a non-local location are downloaded.
							if(!entry.getSourceType().isLocal()) {
								player.audioCacheService.download(entry.getUri(), false, false);
							}
						}
					}
				}

				// This runs after the checks above, so the current entry ends with the service's
				// state. If the service is neither playing nor paused, the state is left
				// unchanged.
				if(servicePlaysPlaylist && entryIsCurrent) {
					// Update the state of the current track
					if(player.audioService.isPlaying()) {
						if(player.audioService.isStreaming()) {
							player.audioCacheService.setStatus(file, CacheState.STREAMING);
							updated = true;
						} else {
							player.audioCacheService.setStatus(file, CacheState.PLAYING);
							updated = true;
						}
					} else if(player.audioService.isPaused()) {
						player.audioCacheService.setStatus(file, CacheState.PAUSED);
						updated = true;
					}
				}
			}
		} else {
			// If not playing, just check for track cache state and remove files if caching is disabled (but keep always cached files)
			int count = player.playlist.size();
			for(int n = 0; n < count; n++) {
				// Quit if a cancellation was requested
				if(isCancelled()) { break; }

				// Retrieve file of a cached track
				AudioItem entry = player.playlist.getItem(n);
				if(entry == null) { continue; }
				String file = entry.getUri();

				// Check cache state
				if(player.audioCacheService.isTracked(file)) {
					CacheItem cacheItem = player.audioCacheService.getItem(file);
					if(cacheItem.isCached() &&
							!(cachingOK && player.isCached(file))) {
						player.audioCacheService.setCached(file, false);
						updated = true;
					}
				}
			}
		}

		return new Boolean(updated);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object result) {
		// If cancelled we don't have anything to do
		Boolean updated = (Boolean)result;
		// Runs on the UI thread. The adapter is notified only when the run was not cancelled and
		// some entry changed.
		if(!isCancelled() && updated) {
			// Updates completed so refresh the data in the adapter
			BaseAdapter adapter = (BaseAdapter)player.getListAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
