package com.garvario.samiyusuf2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * <p>Handles the initialization and completion of the connection to the audio service.</p>
 *
 * <p>Automatically called when {@link android.content.Context#bindService(android.content.Intent, android.content.ServiceConnection, int)}
 * or {@link android.content.Context#unbindService(ServiceConnection)}
 * is called on <code>player</code> for the {@link AudioService}.</p>
 */
final class AudioServiceConnection implements ServiceConnection {

	/** Parent player instance. */
	private final Audio62968 player;

	AudioServiceConnection(Audio62968 player) {
		this.player = player;
	}

	/**
	 * Runs on the main thread after bindService. audioService and serviceBound are set first
	 * because the seek-bar updates that follow read them.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder rawBinder) {
		// This is called when the connection with the service has been
		// established, giving us the service object we can use to
		// interact with the service.  Because we have bound to a explicit
		// service that we know is running in our own process, we can
		// cast its IBinder to a concrete class and directly access it.
		ServiceBinder binder = (ServiceBinder)rawBinder;
		player.audioService = (AudioService)binder.getService();
		player.serviceBound = true;

		player.updateSeekBar();

		// Update the visible/enabled status of the controls
		player.updateSeekBar();

		if(player.audioService.getPlayerState() == PlayerState.Paused) {
			player.progressIndicator.startBlinking();
		}

		// Immediately sync the player with the service
		if(player.playlist != null && player.audioService != null) {
			// Check if the service already has a playlist
			Playlist servicePL = player.audioService.getPlaylist();
			// A missing or empty service playlist is replaced by the player's. A different
			// non-empty one is left in the service, and the player keeps its own list.
			if(servicePL == null || servicePL.size() == 0) {
				// Player current playlist is loaded into the service
				player.audioService.setPlaylist(player.playlist);
				player.audioService.notifyPlaylistChanged();
				player.audioService.setPlaylistMode(player.getPlaylistMode());
			} else if(player.playlist.hasSameItems(servicePL)) {
				// If the list is the same in the player and service (that is, the two lists contain the same files), use the service list in GUI
				PlaylistAdapter adapter;
				// The player and the adapter both switch to the service's Playlist object, so all
				// three share one instance.
				player.playlist = servicePL;
				player.audioService.notifyPlaylistChanged();
				player.audioService.setPlaylistMode(player.getPlaylistMode());
				player.getPlaylistMode();
				// Synchronize playlist
				adapter = (PlaylistAdapter)player.getListAdapter();
				if(adapter != null) {
					adapter.setPlaylist(servicePL);
				}
			}
			player.getPlaylistMode();
			// Restore playlist and playlist position
			if(player.autoplayPending) {
				player.playTrack(0);
				player.autoplayPending = false;
			}
		}

		// This always runs last, even when no playlist was synced.
		player.refreshPlaybackState();
	}

	/**
	 * Only the flag changes here; audioService still holds the last service reference.
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
		// This is called when the connection with the service has been
		// unexpectedly disconnected -- that is, its process crashed.
		player.serviceBound = false;
	}
}
