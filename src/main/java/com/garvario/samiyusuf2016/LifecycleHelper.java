package com.garvario.samiyusuf2016;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs launch requests on the main thread once the current callback (a menu item, a dialog
 * button) has returned.
 */
final class LifecycleHelper
{
	private static Handler handler;
	
	static void prepare()
	{
		if (handler == null)
		{
			handler = new Handler(Looper.getMainLooper());
		}
	}
	
	static void post(Activity activity, LaunchRequest request)
	{
		handler.post(request);
	}
}
