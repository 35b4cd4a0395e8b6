package com.garvario.samiyusuf2016;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a toast message to notify user that an error occurred.
 */
final class Audio62976TrackInfoError implements Runnable {

	/** Parent player instance. */
	private final Audio62978 player;

	Audio62976TrackInfoError(Audio62978 player) {
		this.player = player;
	}

	/**
	 * The player serves as the toast's Context, so this must run on the UI thread.
	 */
	@Override
	public void run() {
		player.removeDialog(Audio62978.getting_track_info);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
