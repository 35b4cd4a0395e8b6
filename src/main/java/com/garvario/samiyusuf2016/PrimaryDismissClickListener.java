package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

// Inner class for responding to the track info dialog being dismissed by a button.
final class PrimaryDismissClickListener implements DialogInterface.OnClickListener {
	final Audio62901 activity;

	PrimaryDismissClickListener(Audio62901 instance) {
		activity = instance;
	}
	
	/**
	 * Any button, whatever which is, clears showingTrackInfo the same way cancelling does.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
