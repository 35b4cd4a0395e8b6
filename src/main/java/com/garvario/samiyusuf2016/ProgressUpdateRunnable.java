/*
 * Updates the seek bar and elapsed-time text from the player service's position and, while
 * playback goes on, reposts the activity's progressUpdater on the seek bar so updates repeat once
 * a second. Without a seek bar it calls updatePlayerControls instead; with no service it does
 * nothing.
 */
package com.garvario.samiyusuf2016;

final class ProgressUpdateRunnable implements Runnable
{
	final Audio62965 audio;
	
	ProgressUpdateRunnable(Audio62965 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run() 
	{
		if (audio.audioService != null)
		{
			if (audio.seekBar != null)
			{
				// A position of -1 means no position is available yet.
				int progress = audio.audioService.getCurrentPosition();
				
				if (progress != -1)
				{
					audio.seekBar.setProgress(progress);
					audio.updateTime(TimeFormatter.formatTime(progress));
				}
				else
				{
					// The -1 still goes to setProgress, which clamps it to the bar's minimum, and
					// the text shows 0:00.
					audio.seekBar.setProgress(progress);
					audio.updateTime("0:00");
				}
				
				if (audio.audioService.isPlaying())
				{
					// No repost happens once playback stops, which ends the update loop until
					// something posts the runnable again.
					audio.seekBar.postDelayed(audio.progressUpdater, 1000);
				}
			}
			else
			{
				audio.updatePlayerControls();
			}
		}
	}
}
