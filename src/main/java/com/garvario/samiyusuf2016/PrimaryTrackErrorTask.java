package com.garvario.samiyusuf2016;

import android.widget.Toast;

// Inner class for informing the user of a track info error.
final class PrimaryTrackErrorTask implements Runnable {
	final Audio62901 activity;

	PrimaryTrackErrorTask(Audio62901 instance) {
		activity = instance;
	}
	
	/**
	 * Removes dialog 3 before telling the user the track info lookup failed.
	 */
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
