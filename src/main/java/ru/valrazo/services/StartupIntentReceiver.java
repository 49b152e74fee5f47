/*
 * Accepts a broadcast and does nothing, since onReceive has an empty body.
 */
package ru.valrazo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StartupIntentReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
}
