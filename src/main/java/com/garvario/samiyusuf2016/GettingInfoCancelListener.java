/*
 * Stops the screen's running track-info task when its progress dialog is cancelled, then removes
 * that dialog.
 */
package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

final class GettingInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Audio62966 audio;
	
	GettingInfoCancelListener(Audio62966 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// With no task running, a cancel does nothing.
		if (audio.trackInfoTask != null)
		{
			audio.trackInfoTask.cancel(true);
			audio.trackInfoTask = null;
			audio.trackInfoItem = null;
			audio.removeDialog(Audio62966.DIALOG_GETTING_INFO_ID);
		}
	}
}
