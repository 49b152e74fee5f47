/*
 * Reports the backlight plugin's current state as a COMPLETED broadcast. This happens both when
 * asked by broadcast and when BacklightActivity calls notify directly.
 */
package ru.valrazo.plugins.backlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.Settings;

public final class BacklightNotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        notify(context);
    }

    public static void notify(final Context context) {
        final Intent not = new Intent("ru.valrazo.plugins.COMPLETED");
        String status;
        if (Settings.isScreenOn()) {
            status = ValraZo.getCtx().getString(R.string.backlight_on);
        } else {
            status = ValraZo.getCtx().getString(R.string.backlight_off);
        }
        not.putExtra("text", status);
        // pkg and id match the pair registered for backlight, so listeners can tell which plugin
        // finished.
        not.putExtra("pkg", ValraZo.getCtx().getPackageName());
        not.putExtra("id", "backlight");
        context.sendBroadcast(not);
    }
}
