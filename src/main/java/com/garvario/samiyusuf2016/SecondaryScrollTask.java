package com.garvario.samiyusuf2016;

import android.widget.ScrollView;

// Inner class for scrolling the track info scroll view.
final class SecondaryScrollTask implements Runnable {
	final Audio62959 activity;
	final ScrollView view;

	SecondaryScrollTask(Audio62959 instance, ScrollView scrollView) {
		activity = instance;
		view = scrollView;
	}
	
	/**
	 * Restores the saved vertical offset; x is always reset to 0.
	 */
	public final void run() {
		view.scrollTo(0, activity.trackInfoScrollY);
	}
}
