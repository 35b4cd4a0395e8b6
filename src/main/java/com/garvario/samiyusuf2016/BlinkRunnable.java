/*
 * Flips the current-time view between visible and invisible on each run, with the activity's
 * currentTimeHidden flag as the shared state, so running it repeatedly makes the time blink;
 * nothing happens while the view is null.
 */
package com.garvario.samiyusuf2016;

import android.view.View;

final class BlinkRunnable implements Runnable 
{
	final Audio62965 audio;
	
	BlinkRunnable(Audio62965 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run() 
	{
		if (audio.currentTimeView != null)
		{
			if (audio.currentTimeHidden)
			{
				audio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			audio.currentTimeHidden = !audio.currentTimeHidden;
		}
	}
}
