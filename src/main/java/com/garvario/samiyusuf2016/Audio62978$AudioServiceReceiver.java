/*
 * Updates the player screen of Audio62978 from the audio service's broadcasts: state changes, seek
 * position, now-playing text and errors. onStart registers it for five actions and onStop
 * unregisters it. Every broadcast is ignored unless the bound service is playing the activity's
 * own playlist. The receiver writes straight into the activity's package-private views and fields
 * (seekBar, timeCurrentView, progressTicker, statusText), so these may be null between onStop and
 * the next start and are checked before use.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio62978$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Activity whose views and service reference each broadcast updates; set once in the
	 * constructor.
	 */
	final Audio62978 activity;

	public Audio62978$AudioServiceReceiver(Audio62978 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// isPlayingPlaylist is true only when the service holds the same items as the activity's
		// playlist, so broadcasts for another playlist leave the screen alone.
		if (activity.isPlayingPlaylist()) {
			do {
				if ("com.garvario.samiyusuf2016.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.garvario.samiyusuf2016.extra.STATE");
					intent.getIntExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);

					// valueOf throws NullPointerException for a missing state extra and
					// IllegalArgumentException for an unknown name.
					switch (PlayerState.valueOf(state)) {
					// A new track is loading: take its title from the service, show the pause
					// button and reset the time to 0:00.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						if (activity.progressTicker != null && activity.timeCurrentView != null) {
							activity.progressTicker.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeCurrent("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so a Stopped broadcast arriving before
						// updatePlayerControls runs looks the view up again.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar)(activity.findViewById(R.id.seekbar));
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeCurrent("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.progressTicker != null && activity.timeCurrentView != null) {
							activity.progressTicker.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no_track text, which is
						// left as is.
						if (activity.statusText != null) {
							if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
								activity.setTrackTitle("");
							}
						}
						break;
					case Playing:
						activity.updatePlayerControls();
						activity.updatePlayPauseButtons(true);
						if (activity.progressTicker != null && activity.timeCurrentView != null) {
							activity.progressTicker.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// While paused the current time blinks; every other state stops the blinking
					// and makes the time visible again.
					case Paused:
						activity.updatePlayPauseButtons(false);
						if (activity.progressTicker != null) {
							activity.progressTicker.startBlinking();
						}
						break;
					}

					// Rows are redrawn so their play or pause markers follow the new state.
					BaseAdapter playlistAdapter = (BaseAdapter)activity.getListAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else if ("com.garvario.samiyusuf2016.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						// The seek position is used both as seek bar progress and as formatted
						// time, so both share one unit.
						int seekPosition = intent.getIntExtra("com.garvario.samiyusuf2016.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						activity.setTimeCurrent(TimeFormatter.formatTime(seekPosition));
					}
				} else if ("com.garvario.samiyusuf2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.garvario.samiyusuf2016.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes no_track. With the service stopped, a real
					// title is replaced by "" unless the title already shows no_track.
					if (title != null && title.length() != 0) {
						if (activity.audioService != null
								&& activity.audioService.getPlayerState() == PlayerState.Stopped
								&& activity.statusText != null
								&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
							title = "";
						}
					} else {
						title = activity.getString(R.string.no_track);
					}
					activity.setTrackTitle(title);
				} else if (!"com.garvario.samiyusuf2016.broadcast.TRACK_CHANGED".equals(action)
						&& "com.garvario.samiyusuf2016.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.garvario.samiyusuf2016.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
				}
			} while (false);
		}
	}
}
