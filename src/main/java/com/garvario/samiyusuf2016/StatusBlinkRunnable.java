/*
 * Flips the current-time view of an Audio62966 activity between visible and invisible on each run,
 * using currentTimeHidden as the shared state; nothing happens while the view is null.
 */
package com.garvario.samiyusuf2016;

import android.view.View;

final class StatusBlinkRunnable implements Runnable
{
	final Audio62966 audio;
	
	StatusBlinkRunnable(Audio62966 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run() 
	{
		if (audio.timeCurrentView != null)
		{
			if (audio.currentTimeHidden)
			{
				audio.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				audio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			
			audio.currentTimeHidden = !audio.currentTimeHidden;
		}
	}
}
