package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Receiver for broadcast intents issued by the set ringtone
 * service.
 */
public class Audio62982$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio62982 activity;

    public Audio62982$SetRingtoneReceiver(Audio62982 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Registered in onStart for RINGTONE_SET and ERROR and unregistered in onStop. Neither
        // action changes the activity.
        String action = intent.getAction();
        // Neither broadcast needs handling in the activity.
        if (!"com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.garvario.samiyusuf2016.SetRingtoneService.ERROR".equals(action);
        }
    }
}
