package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the manager's loaded or expanded playlist to the activity and the bound service, keeping
 * the service's current track.
 */
public class Audio62978$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio62978 activity;

	public Audio62978$PlaylistManagerReceiver(Audio62978 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// rebindService is worked out before activity.playlist is replaced, because it compares
		// against the old playlist. It is true when the service has no playlist or a matching one.
		if ("com.garvario.samiyusuf2016.Audio62978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// only rebind service if it was using the loading playlist
			boolean rebindService = false;

			do {
				if (activity.audioService == null) {
					break;
				}

				Playlist bindingPlaylist = activity.audioService.getPlaylist();

				if (bindingPlaylist != null && ! bindingPlaylist.hasSameItems(activity.playlist)) {
					break;
				}

				rebindService = true;
			} while (false);

			// The stored modes override whatever modes the loaded playlist carries.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist loadedPlaylist = Audio62978_PlaylistManager.getCurrentPlaylist();

			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				do {
					if (activity.audioService == null) {
						break;
					}

					if (activity.playlist == null) {
						break;
					}

					Playlist bindingPlaylist = activity.audioService.getPlaylist();

					if (bindingPlaylist != null) {
						Playlist.prepareComparison();

						// When the service holds a different object for the same list, its playing
						// item is located in the new list, by item first and then by URI. An index
						// that is not found leaves the current index unchanged.
						if (! bindingPlaylist.equals(activity.playlist)) {
							// leave the service alone if it is bound to another playlist
							if (! bindingPlaylist.hasSameItems(activity.playlist)) {
								break;
							}

							int currentTrackIndex = bindingPlaylist.getCurrentIndex();

							// if the item that the service is playing
							// is not the expected track index from the
							// new playlist, then find its new index

							if (currentTrackIndex == -1 || ! AudioItem.isSameTrack(bindingPlaylist.getItem(currentTrackIndex),
									activity.audioService.getCurrentItem())) {
								AudioItem activeItem = activity.audioService.getCurrentItem();
								if (activeItem != null) {
									currentTrackIndex = activity.playlist.indexOfItem(activeItem);
									// fall back on the URI to find the track
									if (currentTrackIndex == -1) {
										currentTrackIndex = activity.playlist.indexOfUri(activeItem.getUri());
									}
								} else {
									currentTrackIndex = -1;
								}
							}

							if (activity.playlist.isValidIndex(currentTrackIndex)) {
								activity.playlist.setCurrentIndex(currentTrackIndex);
							}
						}

						// remember the current state of the bound
						// playlist in the replacement playlist

						activity.playlist.setPlayerState(activity.audioService.getPlayerState());
					}

					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				} while (false);

				// update the display of the playlist

				activity.refreshListAdapter(activity.getListView());

				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				// save the loaded playlist
				activity.savePlaylist();

				if (rebindService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}

				activity.updatePlayerControls();

				if (activity.audioService != null && activity.isPlayingPlaylist()) {
					if (activity.audioService.getPlayerState() == PlayerState.Paused) {
						if (activity.progressTicker != null) {
							activity.progressTicker.startBlinking();
						}
					}
				}
			}
		} else if ("com.garvario.samiyusuf2016.Audio62978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no usable saved file, the list is rebuilt from resources.
			activity.expandPlaylist();
		} else if ("com.garvario.samiyusuf2016.Audio62978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// only rebind service if it was using the loading playlist
			boolean rebindService = false;

			do {
				if (activity.audioService == null) {
					break;
				}

				Playlist bindingPlaylist = activity.audioService.getPlaylist();

				if (bindingPlaylist != null && ! bindingPlaylist.hasSameItems(activity.playlist)) {
					break;
				}

				rebindService = true;
			} while (false);

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist expandedPlaylist = Audio62978_PlaylistManager.getCurrentPlaylist();

			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				do {
					if (activity.audioService == null) {
						break;
					}

					if (activity.playlist == null) {
						break;
					}

					Playlist bindingPlaylist = activity.audioService.getPlaylist();

					if (bindingPlaylist != null) {
						Playlist.prepareComparison();

						if (! bindingPlaylist.equals(activity.playlist)) {
							// leave the service alone if it is bound to another playlist
							if (! bindingPlaylist.hasSameItems(activity.playlist)) {
								break;
							}

							int currentTrackIndex = bindingPlaylist.getCurrentIndex();

							// if the item that the service is playing
							// is not the expected track index from the
							// new playlist, then find its new index

							if (currentTrackIndex == -1 || ! AudioItem.isSameTrack(bindingPlaylist.getItem(currentTrackIndex),
									activity.audioService.getCurrentItem())) {
								AudioItem activeItem = activity.audioService.getCurrentItem();
								if (activeItem != null) {
									currentTrackIndex = activity.playlist.indexOfItem(activeItem);
									// fall back on the URI to find the track
									if (currentTrackIndex == -1) {
										currentTrackIndex = activity.playlist.indexOfUri(activeItem.getUri());
									}
								} else {
									currentTrackIndex = -1;
								}
							}

							if (activity.playlist.isValidIndex(currentTrackIndex)) {
								activity.playlist.setCurrentIndex(currentTrackIndex);
							}
						}

						// remember the current state of the bound
						// playlist in the replacement playlist

						activity.playlist.setPlayerState(activity.audioService.getPlayerState());
					}

					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				} while (false);

				// update the display of the playlist

				activity.refreshListAdapter(activity.getListView());

				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (rebindService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
			}

			// Hidden even when no playlist arrived, so the indicator never stays on.
			activity.hideProgressIndicator();
		} else if ("com.garvario.samiyusuf2016.Audio62978.PlaylistManager.broadcast.ERROR".equals(action)) {
			String playlistStatusText = intent.getStringExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.STATUS");
			if (playlistStatusText != null) {
				// Only ERROR_EXPANDING needs handling here; valueOf throws on an unknown status.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);

				switch (playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideProgressIndicator();
					break;
				default:
					break;
				}
			}
		}
	}
}
