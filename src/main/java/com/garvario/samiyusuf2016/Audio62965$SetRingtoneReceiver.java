/*
 * Matches the two SetRingtoneService results, RINGTONE_SET and ERROR, and takes no action on
 * either. Audio62965 registers a new instance in onStart and unregisters it in onStop.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio62965$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio62965 activity;
	
	public Audio62965$SetRingtoneReceiver(Audio62965 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} 
		else if ("com.garvario.samiyusuf2016.SetRingtoneService.ERROR".equals(action)) {
		}
	}
	
}
