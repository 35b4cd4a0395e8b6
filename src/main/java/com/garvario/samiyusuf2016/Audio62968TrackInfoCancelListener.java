package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

/**
* Resets the state of the player when the track info popup is cancelled by the user.
*/
final class Audio62968TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	/** Parent player instance. */
	private final Audio62968 player;

	Audio62968TrackInfoCancelListener(Audio62968 player) {
		this.player = player;
	}
	/**
	 * Clears the same flag as Audio62968TrackInfoOkListener, so both ways of closing the popup leave
	 * the same state.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		player.showingTrackInfo = false;
	}
}
