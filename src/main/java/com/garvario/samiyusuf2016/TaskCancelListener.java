/*
 * On cancel, stops any running track info task with interruption, clears the task and item, and
 * removes the getting-info dialog so showDialog builds it fresh next time; with no task it does
 * nothing.
 */
package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener
{
	final Audio62965 audio;
	
	TaskCancelListener(Audio62965 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (audio.trackInfoTask != null)
		{
			audio.trackInfoTask.cancel(true);
			audio.clearTrackInfoTask();
			audio.clearTrackInfoItem();
			audio.removeDialog(Audio62965.DIALOG_GETTING_INFO_ID);
		}
	}
}
