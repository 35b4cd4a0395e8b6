package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

/**
* Resets the state of the player when the track info popup is cancelled by the user.
*/
final class Audio62976TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	/** Parent player instance. */
	private final Audio62976 player;

	Audio62976TrackInfoCancelListener(Audio62976 player) {
		this.player = player;
	}
	/**
	 * Clears the same flag as Audio62976TrackInfoOkListener, so both ways of closing the popup leave
	 * the same state.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		player.showingTrackInfo = false;
	}
}
