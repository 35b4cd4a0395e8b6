package com.garvario.samiyusuf2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects an Audio62965 activity to the player service, then syncs playlist and selection between
 * the two.
 */
final class PlayerServiceConnection implements ServiceConnection
{
	final Audio62965 audio;
	
	PlayerServiceConnection(Audio62965 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName classname, IBinder service)
	{
		// The cast assumes a ServiceBinder wrapping an AudioService; any other binder throws
		// ClassCastException.
		audio.audioService = (AudioService)((ServiceBinder)service).getService();
		audio.serviceBound = true;

		audio.updatePlayerControls();

		audio.updatePlayerControls();

		// Refresh the progress display when the service is paused.
		if (audio.audioService.getPlayerState() == PlayerState.Paused)
		{
			audio.blinkProgressIndicator();
		}
		
		// If the service has no playlist, hand it ours.  If its playlist differs from ours,
		// switch to the service's playlist and show it in the list adapter.
		if ((audio.playlist != null) && (audio.audioService != null))
		{
			Playlist refPlaylist = audio.audioService.getPlaylist();
			if ((refPlaylist == null) || (refPlaylist.size() == 0))
			{
				// An absent or empty service playlist takes ours and restarts at the first item.
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.notifyPlaylistChanged();
				audio.audioService.setPlaylistMode(audio.getShuffleMode());
			}
			else if (!audio.playlist.hasSameItems(refPlaylist))
			{
				// Switch to the service's playlist
				audio.playlist = refPlaylist;
				audio.audioService.notifyPlaylistChanged();
				audio.audioService.setPlaylistMode(audio.getShuffleMode());

				audio.getShuffleMode();

				PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(refPlaylist);
				}
			}

			audio.getShuffleMode();
			// Track 0 is started only when needsSync is set, and the flag is then cleared.
			if (audio.needsSync)
			{
				audio.playFirstTrack();
				audio.clearNeedsSync();
			}
		}
		
		// Refresh the selected item highlighting.
		audio.ensureItemsSelected();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName classname)
	{
		// Only the flag is cleared; audioService keeps its last reference.
		audio.serviceBound = false;
	}
}
