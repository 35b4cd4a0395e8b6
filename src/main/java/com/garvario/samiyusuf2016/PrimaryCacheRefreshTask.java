package com.garvario.samiyusuf2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Inner class for asynchronously refreshing the status of the tracks and
// checking their background cache states.
	final class PrimaryCacheRefreshTask extends AsyncTask {
		Audio62901 activity;

		/**
		 * Runs off the UI thread. It returns TRUE only if a cache entry was changed, which makes
		 * onPostExecute redraw the list. With no playlist or no cache service it returns FALSE.
		 */
		protected final Object doInBackground(Object[] args) {
			boolean modified = false;
			if (activity.playlist != null && activity.cacheService != null) {

				// The following flags are used inside the loops and are
				// read once beforehand.
				boolean preserveProtected = NetworkUtil.isCachingAllowed();
				boolean downloadingPermitted = NetworkUtil
						.isNetworkAvailable(activity);
				boolean isCurrentPlaylist = false;
				AudioItem trackItem = null;
				int tracks = 0;
				String key = null;
				boolean isCurrentItem = false;
				
				if (activity.audioService != null) {
					// isCurrentPlaylist gates the state writes for the current item below. Items
					// of another playlist are only ever set to STOPPED here.
					isCurrentPlaylist = activity.playlist
							.hasSameItems(activity.audioService.getPlaylist());
					trackItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					tracks = activity.playlist.size();
					for (int i=0; i<tracks; i++) {
						// Checked per track, so a cancel stops the scan between tracks; changes
						// already made stay.
						if (isCancelled())
							break;
						
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							key = track.getUri();
							isCurrentItem = track.isSameItem(trackItem);
							// First, check if the track needs to be downloaded or unloaded.
							if (activity.cacheService.isTracked(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.isCached()) {
									// Protected tracks keep their download mark only while
									// preserveProtected is set.
									if (!preserveProtected || !Audio62901.hasCachedFile(activity, key)) {
										// Item is marked for download. Cancel it.
										activity.cacheService.setCached(key, false);
										modified = true;
									}
								}
								CacheState state = cacheItem.getState();
								// Queuing does not set modified, so a queued download alone does
								// not redraw the list.
								if (downloadingPermitted && state == CacheState.QUEUED) {
									if (track.isCacheable()
											&& !track.getSourceType().isLocal()) {
										// Item hasn't been downloaded. Queue it.
										activity.cacheService.download(track.getUri(), false, false);
									}
								} else {
									if (state == CacheState.PLAYING
											|| state == CacheState.STREAMING) {
										// Stop the item if it isn't the current item.
										if (!isCurrentPlaylist || !isCurrentItem) {
											activity.cacheService.setStatus(key, CacheState.STOPPED);
											modified = true;
										}
									}
								}
							}
							// If the service is neither playing nor paused, the current item's
							// state is left unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								// Update current item status as needed.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheState.STREAMING);
										modified = true;
									} else {
										activity.cacheService.setStatus(key, CacheState.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key, CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Audio service is not bound. Loop through all tracks and
					// unmark tracks marked for download without scheduling new
					// downloads.
					tracks = activity.playlist.size();
					// Same cancel check and protection rule as above. States and downloads are
					// left alone.
					for (int i=0; i<tracks; i++) {
						if (isCancelled())
							break;
						
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							key = track.getUri();
							if (activity.cacheService.isTracked(key)) {
								if (activity.cacheService.getItem(key).isCached()) {
									if (!preserveProtected || !Audio62901.hasCachedFile(activity, key)) {
										activity.cacheService.setCached(key, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				modified = false;
			}
			return new Boolean(modified);
		}

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object params) {
			Boolean result = (Boolean)params;
			// A cancelled task or no change skips the redraw; a null adapter is tolerated.
			if (!isCancelled() && result) {
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
		}
	}
