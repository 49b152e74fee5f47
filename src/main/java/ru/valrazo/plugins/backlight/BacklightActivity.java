/*
 * Toggles the keep-screen-on setting without showing any UI, then reports the new state in a
 * toast. It announces completion through BacklightNotifyReceiver and finishes immediately.
 */
package ru.valrazo.plugins.backlight;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import ru.valrazo.R;
import ru.valrazo.Settings;

public final class BacklightActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toggle comes first so that the read below reports the new state.
        Settings.setScreenOn(!Settings.isScreenOn());
        String text = getString(R.string.backlight_text) + " ";
        if (Settings.isScreenOn()) {
            text += getString(R.string.backlight_on);
        } else {
            text += getString(R.string.backlight_off);
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        BacklightNotifyReceiver.notify(this);
        finish();
    }
}
