/*
 * Handles the ringtone service's RINGTONE_SET and ERROR broadcasts for Audio62978, which registers
 * it in onStart. onReceive matches each action and leaves the loop, so neither changes any state.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio62978$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * Activity that registered this receiver; set once in the constructor.
	 */
	final Audio62978 activity;

	public Audio62978$SetRingtoneReceiver(Audio62978 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		do {
			if ("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
				break;
			}

			if ("com.garvario.samiyusuf2016.SetRingtoneService.ERROR".equals(action)) {
				break;
			}
		} while (false);
	}
}
