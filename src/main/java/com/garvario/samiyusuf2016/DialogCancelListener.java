/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	final Audio62965 audio;
	
	DialogCancelListener(Audio62965 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) 
	{
		audio.showingTrackInfo = false;
	}
}
