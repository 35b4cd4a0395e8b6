package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

// Inner class for responding to the track info load being cancelled.
final class PrimaryCancelTaskListener implements DialogInterface.OnCancelListener {
	final Audio62901 activity;

	PrimaryCancelTaskListener(Audio62901 instance) {
		activity = instance;
	}
	
	/**
	 * Does nothing without a loadTask. Otherwise it cancels the task, clears the track info and
	 * removes dialog 3.
	 */
	public final void onCancel(DialogInterface dialog) {
		if (activity.loadTask != null) {
			activity.loadTask.cancel(true);
			Audio62901.clearLoadTask(activity);
			Audio62901.clearPendingTrackItem(activity);
			activity.removeDialog(3);
		}
	}
}
