/*
 * Mirrors the audio service's broadcasts onto the Audio62965 screen, but only while the activity's
 * playlist has the same items as the one the service is playing; otherwise each broadcast is
 * ignored. State changes switch the play and pause buttons, the time display and the seek bar,
 * then redraw the list rows. Position updates move the seek bar and time text, and now-playing
 * text and error messages replace the track title. It works through package-private fields and
 * methods of the activity it was given.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Holds the activity that registered it; the activity creates a fresh receiver in onStart and
 * unregisters it in onStop.
 */
public class Audio62965$AudioServiceReceiver extends BroadcastReceiver {

	final Audio62965 activity;
	
	public Audio62965$AudioServiceReceiver(Audio62965 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The check runs for each broadcast, so a list that stops matching the service's list
		// stops getting updates at once.
		if (activity.isPlayingThisPlaylist()) {
			if ("com.garvario.samiyusuf2016.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.garvario.samiyusuf2016.extra.STATE");
				int playerType = intent.getIntExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlayerState constant name. valueOf throws
				// NullPointerException when it is missing and IllegalArgumentException for any
				// other text.
				switch (PlayerState.valueOf(state)) {
					case Preparing:
						if (activity.audioService != null) {
							// The title comes from the service rather than the intent, and the
							// seek bar and time restart at zero for the track being prepared.
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
			    		// Update buttons
			    		activity.updatePlayPauseButtons(true);
			    		activity.showProgressIndicator();
			    		if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);				    			
			    		}
						activity.updateTime("0:00");
				    	break;
					// The title is cleared unless it already shows the no-track text, which is
					// left in place.
					case Stopped:
						activity.resetSeekBar();
				    	// Update buttons
				    	activity.updatePlayPauseButtons(false);
				    	activity.showProgressIndicator();
				    	if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					    	activity.setTrackTitle("");
				    	}
				    	break;
					case Playing: {
						// updatePlayerControls rereads position and duration and, while the
						// service reports playing, schedules the progress updater.
						activity.updatePlayerControls();
			    		activity.updatePlayPauseButtons(true);
			    		activity.showProgressIndicator();
				    	break;						
					}
					case Paused:
				        // Mark item as not playing
			    		activity.updatePlayPauseButtons(false);
			    		// Pause makes the elapsed time blink instead of hiding it.
			    		activity.blinkProgressIndicator();
				    	break;
					default:
						break;
				}
				// Rows are redrawn after every state change, including states the switch ignores,
				// so their playing marks follow the new state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.garvario.samiyusuf2016.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// Uses the same units as the seek bar maximum, which updatePlayerControls sets
					// from the service duration.
					int position = intent.getIntExtra("com.garvario.samiyusuf2016.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.updateTime(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.garvario.samiyusuf2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.garvario.samiyusuf2016.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track string instead of a blank title.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null) {
					PlayerState audioState = activity.audioService.getPlayerState();
					// If service is stopped, but status text is not the "no track" text, clear it
					if (audioState == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				}
				activity.setTrackTitle(text);
			}
			else if ("com.garvario.samiyusuf2016.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.garvario.samiyusuf2016.extra.ERROR_MESSAGE");
				// An ERROR without a message leaves the title as it was.
				if (error != null) {
					activity.setTrackTitle(error);
				}
			}
		}
	}
}
