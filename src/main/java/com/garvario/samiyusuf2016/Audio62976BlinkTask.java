package com.garvario.samiyusuf2016;

import android.view.View;

/**
 * The current time blinker.
 *
 * <p>When run, it toggles the visibility of the current time view of the player.</p>
 */
final class Audio62976BlinkTask implements Runnable {

	/** Parent player instance. */
	private final Audio62978 player;

	Audio62976BlinkTask(Audio62978 player) {
		this.player = player;
	}

	/**
	 * Each run flips the flag, so two runs give one visible/hidden cycle. While the view is null,
	 * neither the view nor the flag changes.
	 */
	@Override
	public void run() {
		if(player.timeCurrentView != null) {
			// Alternate between visible and hidden state
			if(player.timeCurrentHidden) {
				player.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				player.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			player.timeCurrentHidden = !player.timeCurrentHidden;
		}
	}
}
