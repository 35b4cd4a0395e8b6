/*
 * Runnable that copies the service's playback position onto the seek bar and the time label. It
 * reposts itself every second while the service reports playing. When no seek bar exists yet, it
 * calls updateSeekBar instead.
 */
package com.garvario.samiyusuf2016;

final class ProgressUpdater implements Runnable {
    final Audio62901 activity;
    
    ProgressUpdater(final Audio62901 audioActivity) {
        activity = audioActivity;
    }
    
    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int currentPos = activity.audioService.getCurrentPosition();
                // A position of -1 still goes to the seek bar, but the label shows 0:00 instead of
                // a formatted time.
                if (currentPos != -1) {
                    activity.seekBar.setProgress(currentPos);
                    Audio62901.updateCurrentTime(activity, Audio62901.formatTime(currentPos));
                } else {
                    activity.seekBar.setProgress(currentPos);
                    Audio62901.updateCurrentTime(activity, "0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // It reposts the activity's shared progressUpdater and stops rescheduling once
                    // playback stops.
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                }
            } else {
                activity.updateSeekBar();
            }
        }
    }
}
