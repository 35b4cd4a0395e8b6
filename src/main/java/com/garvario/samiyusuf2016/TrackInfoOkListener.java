package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener
{
	final Audio62966 audio;
	
	TrackInfoOkListener(Audio62966 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Any button clears the flag, matching TrackInfoCancelListener for cancellation.
		audio.showingTrackInfo = false;
	}
}
