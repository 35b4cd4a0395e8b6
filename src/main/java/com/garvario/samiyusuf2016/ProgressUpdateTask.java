package com.garvario.samiyusuf2016;

// Inner class for periodically updating the seek bar.
final class ProgressUpdateTask implements Runnable {
	final Audio62959 activity;

	ProgressUpdateTask(Audio62959 instance) {
		activity = instance;
	}
	
	public final void run() {
		if (activity.audioService != null) {
			// In the event that the seek bar goes away, refresh the playback
			// UI instead.
			if (activity.seekBar != null) {
				int position = activity.audioService.getCurrentPosition();
				// A position of -1 shows 0:00 rather than a formatted time.
				if (position != -1) {
					activity.seekBar.setProgress(position);
					Audio62959.showCurrentTime(activity, Audio62959.formatTime(position));
				} else {
					activity.seekBar.setProgress(position);
					Audio62959.showCurrentTime(activity, "0:00");
				}
				// Reposts itself every 1000 ms only while playing. Once playback stops, updates
				// end until rescheduled.
				if (activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.seekUpdater, 1000);
			} else
				activity.updateSeekBar();
		}
	}
}
