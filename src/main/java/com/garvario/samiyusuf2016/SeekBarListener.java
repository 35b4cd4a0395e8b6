/*
 * Reacts to user drags on the seek bar: the service seeks to the new position only when it is
 * playing this activity's playlist, and the time text follows the drag either way.
 */
package com.garvario.samiyusuf2016;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio62965 audio;
	
	SeekBarListener(Audio62965 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// fromUser filters out setProgress calls from code, such as the progress updater, so they
		// never trigger a seek.
		if (fromUser && (audio.audioService != null))
		{
			if (audio.isPlayingThisPlaylist())
			{
				audio.audioService.seekTo(progress);
			}
			
			audio.updateTime(TimeFormatter.formatTime(progress));
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
