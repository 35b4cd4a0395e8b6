package com.garvario.samiyusuf2016;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks by running its callback every BLINK_INTERVAL ms on the main thread, from startBlinking
 * until stopBlinking.
 */
final class ProgressIndicator implements Runnable
{
	private static final int BLINK_INTERVAL = 500;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable callback;
	
	ProgressIndicator(Runnable callback)
	{
		this.callback = callback;
	}
	
	// Starting again while blinking restarts the blinking instead of adding a second one.
	void startBlinking()
	{
		handler.removeCallbacks(this);
		handler.post(this);
	}
	
	void stopBlinking()
	{
		handler.removeCallbacks(this);
	}
	
	public void run()
	{
		callback.run();
		handler.postDelayed(this, BLINK_INTERVAL);
	}
}
