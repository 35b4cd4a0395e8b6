package com.garvario.samiyusuf2016;

import android.widget.SeekBar;

// Inner class for receiving seek bar notifications.
final class SecondarySeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio62959 activity;

	SecondarySeekListener(Audio62959 instance) {
		activity = instance;
	}
	
	public final void onProgressChanged(SeekBar seekBar, int progress, 
			boolean fromUser) {
		// Only user drags act here; progress set by code is ignored.
		if (fromUser && activity.audioService != null) {
			// Seeking doesn't apply if we aren't playing the playlist.
			if (activity.isPlayingPlaylist())
				activity.audioService.seekTo(progress);
			// The time label follows the thumb even when the seek itself is skipped.
			Audio62959.showCurrentTime(activity, Audio62959.formatTime(progress));
		}
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {}

	public final void onStopTrackingTouch(SeekBar seekBar) {}
}
