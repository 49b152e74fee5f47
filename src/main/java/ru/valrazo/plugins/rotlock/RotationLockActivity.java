/*
 * Toggles the stored rotation lock when launched and shows a toast with the new state. It then
 * broadcasts that state through RotationLockNotifyReceiver.notify and finishes.
 */
package ru.valrazo.plugins.rotlock;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import ru.valrazo.R;
import ru.valrazo.Settings;

public final class RotationLockActivity extends Activity {
    @SuppressWarnings({"UnusedDeclaration"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switchRotationLock(this, getIntent().getIntExtra("rotation", 0));
        // Runs after the toggle, so the broadcast reports the new state.
        RotationLockNotifyReceiver.notify(this);
        finish();
    }

    public static void switchRotationLock(Context ctx, int rotation) {
        String s;
        // A stored 0 means unlocked: locking stores the "rotation" extra (0 when missing), and
        // unlocking stores 0.
        if (Settings.getRotationLock() == 0) {
            final String enabled = ctx.getString(R.string.rotlock_enabled);
            s = ctx.getString(R.string.rotlock_text) + " " + enabled;
            Settings.setRotationLock(rotation);
        } else {
            final String disabled = ctx.getString(R.string.rotlock_disabled);
            s = ctx.getString(R.string.rotlock_text) + " " + disabled;
            Settings.setRotationLock(0);
        }
        Toast.makeText(ctx, s, Toast.LENGTH_LONG).show();
    }
}
