package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Audio62966 audio;
	
	TrackInfoCancelListener(Audio62966 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) 
	{
		// Paired with TrackInfoOkListener, so the flag clears however the dialog closes.
		audio.showingTrackInfo = false;
	}
}
