/*
 * Reacts to the playlist manager's broadcasts for Audio62901. A loaded or expanded playlist
 * replaces the activity's list, takes the persisted shuffle and repeat modes, is synced with the
 * audio service and redrawn; after a load it is also saved back and the seek bar is refreshed. A
 * load that finds nothing starts an expansion, and a finished or failed expansion hides the
 * refresh spinner. The new playlist is read from the static
 * Audio62901_PlaylistManager.getPlaylist, not from the intent.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// ================================================
// PlaylistManagerReceiver class
// ================================================
public class Audio62901$PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * The activity whose playlist, service and views are updated, set once by the constructor.
     */
    final Audio62901 activity;

    public Audio62901$PlaylistManagerReceiver(Audio62901 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.garvario.samiyusuf2016.Audio62901.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before activity.playlist is replaced, so it compares the service with the
            // old list; also true when the service has no playlist.
            boolean sameList = (activity.audioService != null) &&
                               ((activity.audioService.getPlaylist() == null) ||
                                activity.audioService.getPlaylist().hasSameItems(activity.playlist));
            // The persisted modes are applied to the incoming list, overriding its own values.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // A null result leaves the old playlist, the list and the service untouched.
            Playlist newPlaylist = Audio62901_PlaylistManager.getPlaylist();

            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // Runs before the list refresh, so the adapter sees the service's current index
                // and player state copied into the new playlist.
                Audio62901.syncServicePlaylist(activity, activity.playlist);
                Audio62901.refreshList(activity, activity.getListView());
                Audio62901.refreshModeIndicators(activity);
                // Only a load saves straight back; expandPlaylist asks for a save through
                // SAVE_AFTER_EXPANDING instead.
                activity.savePlaylist();

                // When the service was on the old list, or had none, it is pointed at the new list
                // even if syncServicePlaylist kept its own.
                if (sameList)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }

                // Runs with or without a service; updateSeekBar disables the bar when the service
                // is missing or holds another list.
                activity.updateSeekBar();

                // Only a paused service holding this list restarts the blinking; other states
                // leave the time display as it is.
                if ((activity.audioService != null) &&
                    activity.isPlayingPlaylist() &&
                    (activity.audioService.getPlayerState() == PlayerState.Paused))
                {
                    Audio62901.startTimeBlinking(activity);
                }
            }
        }
        else if ("com.garvario.samiyusuf2016.Audio62901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // With no stored playlist to load, the list is expanded from the resources.
            activity.expandPlaylist();
        }
        else if ("com.garvario.samiyusuf2016.Audio62901.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same comparison as for a load, made before the expanded list replaces the old one.
            boolean sameList = (activity.audioService != null) &&
                               ((activity.audioService.getPlaylist() == null) ||
                                activity.audioService.getPlaylist().hasSameItems(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Audio62901_PlaylistManager.getPlaylist();

            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                Audio62901.syncServicePlaylist(activity, activity.playlist);
                Audio62901.refreshList(activity, activity.getListView());
                Audio62901.refreshModeIndicators(activity);

                if (sameList)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }

            // Hidden even when no playlist came back.
            activity.hideRefreshProgress();
        }
        else if ("com.garvario.samiyusuf2016.Audio62901.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.garvario.samiyusuf2016.Audio62901.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // An error broadcast without a status extra is ignored.
            String statusName = intent.getStringExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.STATUS");

            if (statusName != null)
            {
                // An unknown status name makes valueOf throw; only ERROR_EXPANDING is acted on.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status)
                {
                // Only a failed expansion hides the spinner; every other status changes nothing
                // here.
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;

                default:
                    break;
                }
            }
        }
    }

}
