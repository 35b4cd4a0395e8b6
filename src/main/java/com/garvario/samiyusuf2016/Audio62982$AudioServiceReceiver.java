/*
 * Turns playback-service broadcasts into activity UI updates. State changes drive the play/pause
 * buttons, seek bar, elapsed-time text, blink timer and a list repaint, while position,
 * now-playing text and error broadcasts update the seek bar or title. Every broadcast is dropped
 * unless isCurrentPlaylistPlaying finds the service holding a list with the same items as the
 * activity's, so a service playing another list never touches this screen. The receiver writes the
 * activity's package-visible fields (seekBar, statusText) and calls its helpers directly.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receiver for broadcast messages sent by the playback service.
 */
public class Audio62982$AudioServiceReceiver extends BroadcastReceiver {
    final Audio62982 activity;

    public Audio62982$AudioServiceReceiver(Audio62982 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (this.activity.isCurrentPlaylistPlaying()) {
            if ("com.garvario.samiyusuf2016.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.garvario.samiyusuf2016.extra.STATE");
                // Get the player type.
                int playerType = intent.getIntExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to name a PlayerState constant exactly: a missing
                // extra throws NullPointerException and an unknown name throws
                // IllegalArgumentException, both escaping onReceive.
                PlayerState state = PlayerState.valueOf(stateValue);
                switch (state) {
                case Preparing:
                    // audioService can still be null before binding, so the title is refreshed
                    // only when bound; the button, timer and 0:00 reset run either way.
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopSeekTimer();

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopSeekTimer();
                    // statusText mirrors the last setTrackTitle value, so a real track title is
                    // cleared while the no_track placeholder is kept.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                case Playing:
                    activity.updatePlaybackControls();
                    activity.updatePlayPauseButtons(true);
                    activity.stopSeekTimer();
                    break;
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    // Paused is the only state that starts the blink timer; Preparing, Stopped and
                    // Playing stop it, and stopSeekTimer also makes the elapsed time visible
                    // again.
                    activity.startSeekTimer();
                    break;
                default:
                    break;
                }

                // Repaint the list to reflect the new state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                // The repaint runs after every state, including unlisted ones that hit the default
                // case.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvario.samiyusuf2016.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // Update seek pos text.
                    int position = intent.getIntExtra("com.garvario.samiyusuf2016.extra.SEEK_POSITION", 0);
                    // The same value sets the bar and, through TimeFormatter, the elapsed-time
                    // text; a missing extra gives 0.
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.garvario.samiyusuf2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTextValue = intent.getStringExtra("com.garvario.samiyusuf2016.extra.NOW_PLAYING_TEXT");
                // Null or empty text falls back to the no_track placeholder.
                if (newTextValue == null || newTextValue.length() == 0) {
                    newTextValue = activity.getString(R.string.no_track);
                } else {
                    // Non-empty text arriving while the service is Stopped and a real title is
                    // shown blanks the title, matching the Stopped branch above.
                    if (activity.audioService != null &&
                        activity.audioService.getPlayerState() == PlayerState.Stopped &&
                        activity.statusText != null &&
                        !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        // Stopped after a valid track, so clear the track title.
                        newTextValue = "";
                    }
                }
                activity.setTrackTitle(newTextValue);
            } else if ("com.garvario.samiyusuf2016.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.garvario.samiyusuf2016.extra.ERROR_MESSAGE");
                // A missing message leaves the current title unchanged.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
