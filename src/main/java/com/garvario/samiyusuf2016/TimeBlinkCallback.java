package com.garvario.samiyusuf2016;

import android.view.View;

/**
 * The current time blinker.
 *
 * <p>When run, it toggles the visibility of the current time view of the player.</p>
 */
final class TimeBlinkCallback implements Runnable {

	/** Parent player instance. */
	private final Audio62976 player;

	TimeBlinkCallback(Audio62976 player) {
		this.player = player;
	}

	/**
	 * Each run flips the flag, so two runs give one visible/hidden cycle. While the view is null,
	 * neither the view nor the flag changes.
	 */
	@Override
	public void run() {
		if(player.currentTimeView != null) {
			// Alternate between visible and hidden state
			if(player.currentTimeHidden) {
				player.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				player.currentTimeView.setVisibility(View.INVISIBLE);
			}
			player.currentTimeHidden = !player.currentTimeHidden;
		}
	}
}
