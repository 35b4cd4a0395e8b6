/*
 * Applies playlist-manager broadcasts to the activity. A loaded or expanded playlist is taken from
 * Audio62982_PlaylistManager.getCurrentPlaylist and given the activity's repeat mode and play
 * order. It is then synced with the playback service and shown. The service is handed the new list
 * only if it held no list or one with the old list's items. A not-loaded broadcast starts
 * expandPlaylist, whose result returns here as PLAYLIST_EXPANDED or ERROR. Other actions are
 * ignored.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcast messages sent by the playlist manager service.
 */
public class Audio62982$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio62982 activity;

    public Audio62982$PlaylistManagerReceiver(Audio62982 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Remember whether the service plays the activity list, or has
            // no list at all, before replacing the activity playlist.
            boolean isPlayingActiveList = true;
            // Computed before activity.playlist is replaced and before syncWithService gives the
            // loaded list to the service, since after either step the comparison would see the new
            // list. A null service gives false, a service with a null playlist gives true, and one
            // with the same items gives true.
            if (this.activity.audioService == null
                    || (this.activity.audioService.getPlaylist() != null
                        && !this.activity.audioService.getPlaylist().hasSameItems(this.activity.playlist))) {
                isPlayingActiveList = false;
            }

            // Read before the swap so the loaded list carries the activity's repeat mode and play
            // order, not the ones it was stored with.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playOrder = this.activity.getPlaylistMode();

            // Get the loaded playlist.
            Playlist playlist = Audio62982_PlaylistManager.getCurrentPlaylist();
            // A null result leaves the old playlist, the list view and the playback controls
            // untouched.
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playOrder);
                this.activity.syncWithService(this.activity.playlist);

                // The list is new, so refresh the UI.
                this.activity.updateListView(this.activity.getListView());
                // Update the shuffle and repeat indicators.
                this.activity.updateModeIndicators();
                // Writes the list, with the modes just applied, back to Audio62982_playlist.json.
                // The expanded branch skips this because the expand request already asks the
                // manager to save after expanding.
                this.activity.savePlaylist();

                // This is true only when audioService was non-null at the check above, which keeps
                // the dereference here from hitting null.
                if (isPlayingActiveList) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }
                this.activity.updatePlaybackControls();

                if (this.activity.audioService != null) {
                    if (this.activity.isCurrentPlaylistPlaying()) {
                        // updatePlaybackControls does not start the blink timer, so a paused
                        // service playing this list needs it restarted here.
                        if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
                            this.activity.startSeekTimer();
                        }
                    }
                }
            }
        } else if ("com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // expandPlaylist builds a fresh list from the resource arrays, stores it in the
            // manager and shows refresh progress until the expanded or error broadcast arrives.
            this.activity.expandPlaylist();
        } else if ("com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Remember whether the service plays the activity list, or has
            // no list at all, before replacing the activity playlist.
            boolean isPlayingActiveList = true;
            // Same check as in the loaded branch, taken before the activity playlist and the
            // service list change.
            if (this.activity.audioService == null
                    || (this.activity.audioService.getPlaylist() != null
                        && !this.activity.audioService.getPlaylist().hasSameItems(this.activity.playlist))) {
                isPlayingActiveList = false;
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playOrder = this.activity.getPlaylistMode();

            // Get the expanded playlist.
            Playlist playlist = Audio62982_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playOrder);
                this.activity.syncWithService(this.activity.playlist);

                // The list is new, so refresh the UI.
                this.activity.updateListView(this.activity.getListView());
                // Update the shuffle and repeat indicators.
                this.activity.updateModeIndicators();

                if (isPlayingActiveList) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }
            }

            // This runs even when no playlist came back, so the spinner started by expandPlaylist
            // always stops on this broadcast.
            this.activity.hideRefreshProgress();
        } else if ("com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusValue = intent.getStringExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.STATUS");
            if (statusValue != null) {
                // valueOf throws for a name that is not a PlaylistStatus constant; a missing
                // STATUS extra skips the switch.
                PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                switch (status) {
                // Only an expansion error ends the refresh spinner; other statuses leave the UI as
                // it is.
                case ERROR_EXPANDING:
                    this.activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
