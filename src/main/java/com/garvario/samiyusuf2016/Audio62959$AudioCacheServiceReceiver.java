/*
 * Broadcast receiver that keeps a reference to the activity, but its onReceive body is empty, so
 * no intent it receives changes anything.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// ================================================
// AudioCacheServiceReceiver class
// ================================================
public class Audio62959$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio62959 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }

}
