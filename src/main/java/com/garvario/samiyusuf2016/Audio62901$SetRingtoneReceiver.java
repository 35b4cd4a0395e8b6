/*
 * Receives the two broadcasts of SetRingtoneService for an Audio62901 screen. The screen registers
 * it in onStart with a filter for exactly these actions and unregisters it in onStop.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// ================================================
// SetRingtoneReceiver class
// ================================================
public class Audio62901$SetRingtoneReceiver extends BroadcastReceiver
{
    /**
     * The screen that created this receiver; it is set once in the constructor.
     */
    final Audio62901 activity;

    public Audio62901$SetRingtoneReceiver(Audio62901 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // equals is called on the constant string, so a broadcast without an action matches
        // neither branch.
        if ("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.garvario.samiyusuf2016.SetRingtoneService.ERROR".equals(action))
        {
        }
    }

}
