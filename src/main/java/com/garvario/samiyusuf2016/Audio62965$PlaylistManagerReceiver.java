/*
 * Applies the playlist manager's results to the Audio62965 screen. PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED fetch the new list from Audio62965_PlaylistManager.getPlaylist, put the stored
 * repeat and shuffle modes back on it, hand it to the audio service and redraw the list.
 * PLAYLIST_NOT_LOADED makes the activity rebuild the list with expandPlaylist. ERROR acts only on
 * ERROR_EXPANDING, by stopping the refresh spinner. Actions without a branch, such as
 * PLAYLIST_SAVED, have no effect.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Broadcast Receiver
 */
public class Audio62965$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio62965 activity;
	
	public Audio62965$PlaylistManagerReceiver(Audio62965 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed against the list shown before this update. It is true when the service has
			// no playlist or one with the same items, and false when no service is bound.
			boolean playingThisList = (activity.audioService != null) && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().hasSameItems(activity.playlist));

			// Modes are read from preferences before the list is swapped, so the user's stored
			// choice replaces whatever the loaded list carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			// The broadcast carries no list; the manager's static slot is read instead, and a null
			// there leaves the screen unchanged.
			Playlist updatedPlaylist = Audio62965_PlaylistManager.getPlaylist();
			if (updatedPlaylist != null) {
	        	activity.playlist = updatedPlaylist;
	        	activity.playlist.setRepeatMode(repeatMode);
	    		activity.playlist.setPlaylistMode(shuffleMode);
				// Update service
	    		activity.updateServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
	    		// Make sure UI is up to date
				activity.updateModeIndicators();
	    		// Save changes
	    		activity.savePlaylist();
				// Before this, savePlaylist has sent the list back to the manager with the modes
				// just applied. A service that was on the old list is then given the new one even
				// when updateServicePlaylist returned without touching it because the items
				// differ.
				if (playingThisList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();					
				}
		    	activity.updatePlayerControls();
				// A paused service on this list makes the elapsed time blink again after
				// updatePlayerControls has reset the controls.
				if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused) {
					activity.blinkProgressIndicator();
				}
			}
		}
		else if ("com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A saved copy that was not used leads to a rebuild from the app's track resources,
			// which expandPlaylist requests with saving turned on.
			activity.expandPlaylist();
		}
		else if ("com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same as the PLAYLIST_LOADED branch, except that nothing is saved here, because the
			// EXPAND request sent by expandPlaylist already sets SAVE_AFTER_EXPANDING. The spinner
			// is hidden even when the slot is empty.
			boolean playingThisList = (activity.audioService != null) && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().hasSameItems(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			Playlist updatedPlaylist = Audio62965_PlaylistManager.getPlaylist();
			if (updatedPlaylist != null) {
	        	activity.playlist = updatedPlaylist;
	        	activity.playlist.setRepeatMode(repeatMode);
	    		activity.playlist.setPlaylistMode(shuffleMode);
				// Update service
	    		activity.updateServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
	    		// Make sure UI is up to date
				activity.updateModeIndicators();
				if (playingThisList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
			}
			activity.hideRefreshProgress();
		}
		else if ("com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.ERROR".equals(action)) {
			String errorStatus = intent.getStringExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.STATUS");
			if (errorStatus != null) {
				// valueOf throws IllegalArgumentException if the STATUS extra is not a
				// PlaylistStatus name.
				PlaylistStatus error = PlaylistStatus.valueOf(errorStatus);
				switch (error) {
				case ERROR_EXPANDING: {
					activity.hideRefreshProgress();
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}
	
}
