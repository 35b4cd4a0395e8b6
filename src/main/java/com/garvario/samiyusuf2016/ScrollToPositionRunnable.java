/*
 * Scrolls the given ScrollView to the activity's saved trackInfoScrollY vertical offset, with x
 * fixed at 0.
 */
package com.garvario.samiyusuf2016;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable
{
	final Audio62965 audio;
	final ScrollView scrollView;
	
	ScrollToPositionRunnable(Audio62965 audio, ScrollView scrollView)
	{
		this.audio = audio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run()
	{
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
