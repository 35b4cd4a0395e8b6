/*
 * Removes the getting-info dialog and shows a long toast saying track info could not be got; both
 * touch the UI, so it must run on the main thread.
 */
package com.garvario.samiyusuf2016;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable
{
	final Audio62965 audio;
	
	ToastErrorRunnable(Audio62965 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio62965.DIALOG_GETTING_INFO_ID);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
