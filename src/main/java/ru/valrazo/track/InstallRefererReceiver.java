/*
 * Receives a broadcast and only logs its referrer string extra at debug level; nothing is stored.
 */
package ru.valrazo.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallRefererReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("VALRAZO/INSTALL", "onReceive " + intent.getStringExtra("referrer"));
    }
}
