/*
 * Connects the audio activity to the playback service and brings their playlists into line. On
 * connect it stores the service, sets bound, refreshes the seek bar and starts the time blinking
 * if playback is paused. When the activity has a playlist, the service's playlist is compared with
 * it, and a pending auto-start is handled after that. finishServiceConnect runs last on every
 * connect. Disconnect only clears the bound flag.
 */
package com.garvario.samiyusuf2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Audio62901 activity;
    
    PlaybackServiceConnection(final Audio62901 audioActivity) {
        activity = audioActivity;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        activity.audioService = (AudioService) binder.getService();
        activity.bound = true;
        
        activity.updateSeekBar();
        
        activity.updateSeekBar();
        
        // A paused player makes the time label blink so the paused state is visible.
        if (activity.audioService.getPlayerState() == PlayerState.Paused) {
            Audio62901.startTimeBlinking(activity);
        }
        
        if ((activity.playlist != null) && (activity.audioService != null)) {
            Playlist svcPlaylist = activity.audioService.getPlaylist();
            // A missing service playlist counts the same as one with size 0; in both cases the
            // activity's playlist and mode are pushed to the service.
            if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setPlaylistMode(activity.getPlaylistMode());
            } else {
                // When both playlists have items but differ, the service's playlist replaces the
                // activity's; identical items leave both unchanged.
                if (!activity.playlist.hasSameItems(svcPlaylist)) {
                    activity.playlist = svcPlaylist;
                    activity.audioService.notifyPlaylistChanged();
                    activity.audioService.setPlaylistMode(activity.getPlaylistMode());
                    
                    activity.getPlaylistMode();
                    // The adapter can be null, so the new playlist reaches the list only when one
                    // is set.
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
            }
            
            activity.getPlaylistMode();
            
            // A pending auto-start is handled only after the playlist is settled.
            if (activity.autoStartPending) {
                Audio62901.playFirstTrack(activity);
                Audio62901.clearAutoStartPending(activity);
            }
        }
        
        // This runs whether or not the activity had a playlist.
        Audio62901.finishServiceConnect(activity);
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        activity.bound = false;
    }
}
