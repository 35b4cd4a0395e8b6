package com.garvario.samiyusuf2016;

import android.view.View;

// Inner class for blinking the current time view.
final class BlinkIndicatorTask implements Runnable {
	final Audio62959 activity;

	BlinkIndicatorTask(Audio62959 instance) {
		activity = instance;
	}
	
	/**
	 * Each run flips toggleVisible and the time view's visibility, so repeated runs make it
	 * blink.
	 */
	public final void run() {
		if (activity.currentTimeView != null) {
			if (activity.toggleVisible)
				activity.currentTimeView.setVisibility(View.VISIBLE);
			else
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			activity.toggleVisible = !activity.toggleVisible;
		}
	}
}
