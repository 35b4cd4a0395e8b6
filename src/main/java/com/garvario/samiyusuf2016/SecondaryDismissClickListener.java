package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

// Inner class for responding to the track info dialog being dismissed by a button.
final class SecondaryDismissClickListener implements DialogInterface.OnClickListener {
	final Audio62959 activity;

	SecondaryDismissClickListener(Audio62959 instance) {
		activity = instance;
	}
	
	/**
	 * Any button, whatever which is, clears showingTrackInfo the same way that cancelling the
	 * dialog does.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
