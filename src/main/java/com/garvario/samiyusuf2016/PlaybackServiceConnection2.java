package com.garvario.samiyusuf2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Inner class for responding to the Audio Service binding/unbinding.
final class PlaybackServiceConnection2 implements ServiceConnection {
	final Audio62959 activity;

	PlaybackServiceConnection2(Audio62959 instance) {
		activity = instance;
	}
	
	/**
	 * Runs when the service binds. The UI is refreshed from the service before the playlist is
	 * reconciled.
	 */
	public final void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioService = (AudioService)((ServiceBinder)service).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		activity.updateSeekBar();

		if (activity.audioService.getPlayerState() == PlayerState.Paused)
			Audio62959.startTimeBlinking(activity);

		// If we have an active playlist loaded, then check if the service
		// has one as well. Otherwise, assign the service the playlist that
		// we already have.
		if (activity.playlist != null && activity.audioService != null) {
			Playlist svcPlaylist = activity.audioService.getPlaylist();
			// An empty service playlist counts as none, so ours replaces it.
			if (svcPlaylist != null && svcPlaylist.size() != 0) {
				// The service has a playlist. Adopt it if it matches ours.
				if (activity.playlist.hasSameItems(svcPlaylist)) {
					activity.playlist = svcPlaylist;
					activity.audioService.notifyPlaylistChanged();
					activity.audioService.setPlaylistMode(activity.getPlaylistMode());
					activity.getPlaylistMode();
					PlaylistAdapter listAdapter = (PlaylistAdapter)activity
							.getListAdapter();
					if (listAdapter != null)
						listAdapter.setPlaylist(svcPlaylist);
				}
			} else {
				// The service does not yet have a playlist. Initialize it
				// with ours.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.notifyPlaylistChanged();
				activity.audioService.setPlaylistMode(activity.getPlaylistMode());
			}
			activity.getPlaylistMode();
			// A pending auto-start runs only once the service holds a playlist.
			if (activity.autoStartPending) {
				Audio62959.playFirstTrack(activity);
				Audio62959.clearAutoStartPending(activity);
			}
		}
		Audio62959.finishServiceConnect(activity);
	}
	
	public final void onServiceDisconnected(ComponentName className) {
		activity.serviceBound = false;
	}
}
