package com.garvario.samiyusuf2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task to sync the playlist with the cache service.
 *
 * <p>For each entry of the playlist, the <code>CacheItem</code> kept by the cache service is checked
 * against the network settings and the playback state of the audio service: cached files are dropped
 * when caching is not allowed (unless kept cached), queued files are downloaded when queueing is allowed,
 * entries that are no longer current stop playing or streaming, and the state of the current entry follows
 * the audio service.</p>
 *
 * <p>If the playlist track adapter is found, it is triggered to refresh the UI afterwards.</p>
 */
final class AsyncLoader extends AsyncTask<Object, Object, Object> {
    /**
     * Parent player instance.
     */
    Audio62982 player;

    /**
     * Runs on a worker thread and returns Boolean true only when some cache entry changed, so the
     * adapter is refreshed only then.
     */
    @Override
    protected Object doInBackground(Object... params) {
        boolean updated = false; // needed to notify the adapter
        String file; // passed to AudioCacheService to manage each item in our local playlist
        AudioItem itemChecked; // audio item of our local playlist being checked

        // Quit if the playlist or the cache service is not available
        if (player.playlist == null || player.audioCacheService == null) {
            // Returning false leaves the adapter untouched in onPostExecute.
            return new Boolean(false);
        }

        // Check if caching and queueing data usage is allowed
        boolean dataOK = NetworkUtil.isCachingAllowed();
        // Both flags are read once per run, so a network change during the loop applies only on
        // the next run.
        boolean queueOK = NetworkUtil.isNetworkAvailable(player);

        // Without a bound service, only cached files are pruned and playback states are left as
        // they are.
        if (player.audioService == null) {// No Audio service is active or running

            int count = player.playlist.size();

            // The size is read once and entries are read by index; a null entry is skipped rather
            // than ending the loop.
            for (int n = 0; n < count; n++) {

                if (isCancelled()) {
                    break;
                }

                itemChecked = player.playlist.getItem(n);
                if (itemChecked == null) {
                    continue;
                }

                file = itemChecked.getUri();

                // Check caching service info for locally stored files
                if (player.audioCacheService.isTracked(file)) {

                    // getItem is called only after isTracked confirms the file is known to the cache
                    // service.
                    CacheItem cacheItem = player.audioCacheService.getItem(file);

                    // Remove locally stored items unless caching is allowed and the file is kept cached
                    if ((cacheItem.isCached()) &&
                            !(dataOK && player.isCached(file))) {
                        player.audioCacheService.setCached(file, false);
                        updated = true;
                    }
                }
            }
        } else {
            // Check whether the service plays this playlist and which entry is current
            boolean samePlaylist = player.playlist.hasSameItems(player.audioService.getPlaylist());
            // When the service plays another playlist, entries are compared with AudioItem.empty()
            // and samePlaylist is false, so no entry counts as current.
            AudioItem currentEntry = samePlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();

            int count = player.playlist.size();
            for (int n = 0; n < count; n++) {

                if (isCancelled()) {
                    break;
                }

                itemChecked = player.playlist.getItem(n);
                if (itemChecked == null) {
                    continue;
                }

                file = itemChecked.getUri();
                boolean entryIsCurrent = itemChecked.isSameItem(currentEntry);

                if (player.audioCacheService.isTracked(file)) {
                    CacheItem cacheItem = player.audioCacheService.getItem(file);

                    // If item is cached but caching is disabled, remove cached files
                    if ((cacheItem.isCached()) && !(dataOK && player.isCached(file))) {
                        player.audioCacheService.setCached(file, false);
                        updated = true;
                    }

                    // The state comes from the item read before setCached, so dropping the file
                    // does not change the checks below.
                    CacheState itemState = cacheItem.getState();

                    // Only a QUEUED entry with queueing allowed goes to the download branch. Every
                    // other state comes here, where only PLAYING or STREAMING entries that are not
                    // current become STOPPED.
                    if (!(queueOK && itemState == CacheState.QUEUED)) {
                        // Entries that are not current stop playing or streaming
                        if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING)
                                && (!samePlaylist || !entryIsCurrent)) {
                            player.audioCacheService.setStatus(file, CacheState.STOPPED);
                            updated = true;
                        }
                    } else {// queueing is allowed and the file is queued
                        // Local files are never downloaded, even when queued.
                        if (itemChecked.isCacheable() && !itemChecked.getSourceType().isLocal()) {
                            player.audioCacheService.download(itemChecked.getUri(), false, false);
                        }
                    }
                }

                // Update the state of the current track
                if (samePlaylist && entryIsCurrent) {
                    // This runs after the checks above, so the current entry ends with the
                    // service's state. If the service is neither playing nor paused, the state is
                    // left as it was.
                    if (player.audioService.isPlaying()) {
                        if (player.audioService.isStreaming()) {
                            player.audioCacheService.setStatus(file, CacheState.STREAMING);
                            updated = true;
                        } else {
                            player.audioCacheService.setStatus(file, CacheState.PLAYING);
                            updated = true;
                        }
                    } else if (player.audioService.isPaused()) {
                        player.audioCacheService.setStatus(file, CacheState.PAUSED);
                        updated = true;
                    }
                }
            }
        }
        // Return update status (if the associated adapter should be notified)
        return new Boolean(updated);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        // If cancelled we don't have anything to do
        boolean updated = (Boolean) result;
        // Runs on the UI thread. The adapter is notified only when the run was not cancelled and
        // some entry changed.
        if (!isCancelled() && updated) {
            // Updates completed so refresh the data in the adapter
            BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
