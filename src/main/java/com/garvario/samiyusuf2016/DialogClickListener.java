/*
 * Clears showingTrackInfo on a click in the dialog it listens to, whatever button was pressed,
 * since which is ignored.
 */
package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener
{
	final Audio62965 audio;
	
	DialogClickListener(Audio62965 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		audio.showingTrackInfo = false;
	}
}
