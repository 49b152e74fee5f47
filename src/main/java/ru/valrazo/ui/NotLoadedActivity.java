/*
 * Shows a warning with a do-not-show-again checkbox and two buttons: one closes the screen, the
 * other opens the preferences and then closes it. The checkbox choice is saved when the activity
 * stops, whichever way it was left.
 */
package ru.valrazo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import ru.valrazo.R;
import ru.valrazo.ui.preferences.PreferencesActivity;

public final class NotLoadedActivity extends Activity implements View.OnClickListener {
    private CheckBox checkBox;
    private View btnDismiss;
    private View btnSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notloaded);

        checkBox = (CheckBox) findViewById(R.id.nl_checkbox);
        btnDismiss = findViewById(R.id.nl_btn_dismiss);
        btnDismiss.setOnClickListener(this);
        btnSettings = findViewById(R.id.nl_btn_settings);
        btnSettings.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only a checked box writes do_not_show_warning as true to the default preferences; an
        // unchecked box never clears an earlier true, and commit writes synchronously.
        if (checkBox.isChecked()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("do_not_show_warning", true);
            edit.commit();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btnDismiss) {
            finish();
        } else if (view == btnSettings) {
            startActivity(new Intent(this, PreferencesActivity.class));
            finish();
        }
    }
}
