package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

/**
* Handles user cancellation requests for the metadata retrieval operation.
*/
final class Audio62976TaskCancelListener implements DialogInterface.OnCancelListener {
	/** Parent player instance. */
	private final Audio62978 player;

	Audio62976TaskCancelListener(Audio62978 player) {
		this.player = player;
	}
	/**
	 * Cleanup runs only when a task exists. Without one, even dialog 3 is left open.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if(player.trackInfoTask != null) {
			player.trackInfoTask.cancel(true);

			// Reset the track info and dismiss the progress dialog
			player.trackInfoTask = null;
			player.pendingTrackInfoItem = null;
			player.removeDialog(Audio62978.getting_track_info);
		}
	}
}
