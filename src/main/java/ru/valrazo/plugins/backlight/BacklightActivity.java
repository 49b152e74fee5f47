package ru.valrazo.plugins.backlight;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import ru.valrazo.Settings;

public final class BacklightActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.setScreenOn(!Settings.isScreenOn());
        String text = getString(2131427765) + " ";
        if (Settings.isScreenOn()) {
            text += getString(2131427755);
        } else {
            text += getString(2131427754);
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        BacklightNotifyReceiver.notify(this);
        finish();
    }
}
