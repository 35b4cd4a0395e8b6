/*
 * Receives a broadcast and only copies the activity field into a local, changing no state.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio62978$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio62978 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio62978 receiverActivity = activity;
	}
}
