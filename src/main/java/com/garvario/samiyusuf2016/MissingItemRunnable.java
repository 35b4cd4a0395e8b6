/*
 * Removes the screen's track-info progress dialog and shows a long toast saying the track info
 * could not be got.
 */
package com.garvario.samiyusuf2016;

import android.widget.Toast;

final class MissingItemRunnable implements Runnable
{
	final Audio62966 audio;
	
	MissingItemRunnable(Audio62966 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio62966.DIALOG_GETTING_INFO_ID);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
