/*
 * Scrolls the given scroll view to the vertical offset stored in the player's trackInfoScrollY,
 * with no horizontal offset.
 */
package com.garvario.samiyusuf2016;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable
{
	final Audio62966 audio;
	final ScrollView scrollView;
	
	ScrollRunnable(Audio62966 audio, ScrollView scrollView)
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
