package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

// Inner class for responding to the track info dialog being cancelled.
final class SecondaryDismissCancelListener implements DialogInterface.OnCancelListener {
	final Audio62959 activity;

	SecondaryDismissCancelListener(Audio62959 instance) {
		activity = instance;
	}
	
	/**
	 * Cancelling clears showingTrackInfo, just as a button press does in
	 * SecondaryDismissClickListener.
	 */
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
