/*
 * Broadcasts the current rotation lock state as a COMPLETED intent with the enabled or disabled
 * label, the package name and the id "rotlock"; both onReceive and RotationLockActivity call
 * notify.
 */
package ru.valrazo.plugins.rotlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.Settings;

public final class RotationLockNotifyReceiver extends BroadcastReceiver {
    @SuppressWarnings({"UnusedDeclaration"})
    public void onReceive(Context context, Intent intent) {
        notify(context);
    }

    public static void notify(Context context) {
        final Intent not = new Intent("ru.valrazo.plugins.COMPLETED");
        final String status;
        // Any nonzero stored value counts as locked, which matches the toggle in
        // RotationLockActivity.
        if (Settings.getRotationLock() != 0) {
            status = ValraZo.getCtx().getString(R.string.rotlock_enabled);
        } else {
            status = ValraZo.getCtx().getString(R.string.rotlock_disabled);
        }
        not.putExtra("text", status);
        not.putExtra("pkg", ValraZo.getCtx().getPackageName());
        not.putExtra("id", "rotlock");
        context.sendBroadcast(not);
    }
}
