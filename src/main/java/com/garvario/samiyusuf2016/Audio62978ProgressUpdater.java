package com.garvario.samiyusuf2016;

/**
 * The background progress indicator.
 *
 * <p>When run, this class updates the track seek bar position and the current time, and
 * reschedules itself one second later while the audio service is playing. Without a seek bar
 * the player controls are updated instead. If no service is available the task terminates immediately.</p>
 */
final class Audio62978ProgressUpdater implements Runnable {

	/** Parent player instance. */
	private final Audio62978 player;

	Audio62978ProgressUpdater(Audio62978 player) {
		this.player = player;
	}

	/**
	 * Runs on the seek bar's thread and reposts itself only while playing, so after a pause or
	 * stop something else must post it again.
	 */
	@Override
	public void run() {
		if(player.audioService == null) {
			return;
		}

		// Update scrubber.
		if(player.seekBar != null) {
			// -1 means that no valid position is available
			int position = player.audioService.getCurrentPosition();

			// Both branches set the bar to the same value; only the text differs, with "0:00"
			// shown when no position is known.
			if(position != -1) {
				player.seekBar.setProgress(position);
				player.setTimeCurrent(TimeFormatter.formatTime(position));
			} else {
				player.seekBar.setProgress(position);
				player.setTimeCurrent("0:00");
			}

			// Continue updating the scrubber only if playing
			if(player.audioService.isPlaying()) {
				// A 1000 ms delay gives one update per second, with positionUpdater as the
				// reposted runnable.
				player.seekBar.postDelayed(player.positionUpdater, 1000);
			}
		} else {
			player.updatePlayerControls();
		}
	}
}
