package com.garvario.samiyusuf2016;

import android.widget.ScrollView;

/**
 * Scrolls the track information popup to the stored scroll position.
 */
final class TrackInfoScrollRunnable implements Runnable {
	/** Parent player instance. */
	private final Audio62968 player;
	/** UI element to scroll (the scroll view of the track information popup). */
	private final ScrollView scrollView;

	TrackInfoScrollRunnable(Audio62968 player, ScrollView scrollView) {
		this.player = player;
		this.scrollView = scrollView;
	}

	/**
	 * trackInfoScrollY is read when this runs, not when it is built. X is always reset to 0.
	 */
	@Override
	public void run() {
		scrollView.scrollTo(0, player.trackInfoScrollY);
	}
}
