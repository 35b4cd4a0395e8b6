package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

// Inner class for responding to the track info load being cancelled.
final class SecondaryCancelTaskListener implements DialogInterface.OnCancelListener {
	final Audio62959 activity;

	SecondaryCancelTaskListener(Audio62959 instance) {
		activity = instance;
	}
	
	/**
	 * Does nothing without a trackLoadTask. Otherwise it cancels the task, clears the track info
	 * and removes dialog 3.
	 */
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackLoadTask != null) {
			activity.trackLoadTask.cancel(true);
			Audio62959.clearTrackLoadTask(activity);
			Audio62959.clearPendingTrackItem(activity);
			activity.removeDialog(3);
		}
	}
}
