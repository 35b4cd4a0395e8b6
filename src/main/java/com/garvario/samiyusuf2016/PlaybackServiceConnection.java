package com.garvario.samiyusuf2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the service and reconciles the activity's playlist with the service's.
 */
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
        
        Audio62901.access$3900();
        
        if (activity.audioService.getPlayerState() == PlayerState.Paused) {
            Audio62901.access$6400(activity);
        }
        
        if ((activity.playlist != null) && (activity.audioService != null)) {
            Playlist p = activity.audioService.getPlaylist();
            // An empty service playlist takes the activity's; otherwise the service's playlist
            // wins when they differ.
            if ((p == null) || (p.size() == 0)) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.configure(Audio62901.access$4600());
            } else {
                if (activity.playlist.differsFrom(p)) {
                    // The activity adopts the service's playlist, and the list adapter is pointed
                    // at it too.
                    activity.playlist = p;
                    activity.audioService.notifyPlaylistChanged();
                    activity.audioService.configure(Audio62901.access$4600());
                    
                    Audio62901.access$4600();
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
            }
            
            Audio62901.access$4600();
            
            // A pending refresh is handled only after the playlist is settled.
            if (activity.pendingPlaylistRefresh) {
                Audio62901.access$7200(activity);
                Audio62901.access$7300(activity);
            }
        }
        
        Audio62901.access$6700(activity);
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName arg0) {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.bound = false;
    }
}
