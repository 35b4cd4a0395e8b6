/*
 * Holds an activity and an intent, and starts that intent from the activity when run, such as
 * after being posted to a handler.
 */
package com.garvario.samiyusuf2016;

import android.app.Activity;
import android.content.Intent;

final class LaunchRequest implements Runnable
{
	private final Activity activity;
	private final Intent intent;
	
	LaunchRequest(Activity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}
	
	public void run()
	{
		activity.startActivity(intent);
	}
}
