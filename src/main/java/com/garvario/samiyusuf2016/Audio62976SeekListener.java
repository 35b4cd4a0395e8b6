package com.garvario.samiyusuf2016;

import android.widget.SeekBar;

/**
 * Handles user interaction with the playback seek bar.
 *
 * <p>When the user drags the seek bar, the service position is updated while a playlist
 * is playing, and the current time display is updated. Changes not made by the user are ignored.</p>
 */
final class Audio62976SeekListener implements SeekBar.OnSeekBarChangeListener {

	/** Parent player instance. */
	private final Audio62976 player;

	Audio62976SeekListener(Audio62976 player) {
		this.player = player;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress calls made by code also arrive here with fromUser false, so only user drags
		// act; without a bound service there is nothing to seek.
		if (!fromUser || player.audioService == null) {
			return;
		}

		// Update playback position only when playing a playlist
		if(player.isPlayingPlaylist()) { player.audioService.seekTo(progress); }

		// Show estimated position
		player.setCurrentTime(TimeFormatter.formatTime(progress));
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
