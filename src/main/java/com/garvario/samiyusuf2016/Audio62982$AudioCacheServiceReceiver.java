package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for messages sent by cache service.
 */
public class Audio62982$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Left null by this class, so anything reading it must set it first.
     */
    Audio62982 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here.
    }
}
