/*
 * Broadcast receiver that holds a reference to the Audio62966 activity; its onReceive takes no
 * action for any intent.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Broadcast Receiver
 */
public class Audio62966$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio62966 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
