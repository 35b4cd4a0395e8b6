package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

// Inner class for responding to the track info dialog being cancelled.
final class PrimaryDismissCancelListener implements DialogInterface.OnCancelListener {
	final Audio62901 activity;

	PrimaryDismissCancelListener(Audio62901 instance) {
		activity = instance;
	}
	
	/**
	 * Cancelling clears showingTrackInfo, just as a button press does in
	 * PrimaryDismissClickListener.
	 */
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
