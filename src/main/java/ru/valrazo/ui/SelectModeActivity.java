/*
 * Dialog-style picker between online and offline sync modes. It marks the button of the current
 * Settings.getSyncMode value, and tapping either mode's button or its description text stores that
 * mode and closes; any other click, or a touch outside the root view, just closes without changing
 * the setting.
 */
package ru.valrazo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ru.seldalin.browser.OnlineMode;
import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.ui.post.TextImageButton;
import ru.valrazo.ui.post.TopMenu;

public final class SelectModeActivity extends Activity implements View.OnClickListener {
    private View root;

    private TextImageButton offline;
    private TextImageButton online;

    private TextView descOnline;
    private TextView descOffline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialog theme must be set before super.onCreate, and the no-title feature before
        // setContentView, for both to take effect.
        setTheme(Settings.getTheme().themeDialogResourceId);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.selectmode);

        TopMenu.processDrawable(findViewById(R.id.ts_top_menu).getBackground());

        root = findViewById(R.id.li_root);

        TextView title = (TextView) findViewById(R.id.aa_title);
        title.setText(getString(R.string.app_name) + " - " + getString(R.string.online_mode));

        online = (TextImageButton) findViewById(R.id.sl_online_btn);
        offline = (TextImageButton) findViewById(R.id.sl_offline_btn);

        descOnline = (TextView) findViewById(R.id.sl_online_desc);
        descOffline = (TextView) findViewById(R.id.sl_offline_desc);

        final OnlineMode syncMode = Settings.getSyncMode();
        // Checks the button of the stored mode; any other OnlineMode value leaves both buttons
        // unchecked.
        switch (syncMode) {
            case ONLINE:
                online.setChecked(true);
                break;
            case OFFLINE:
                offline.setChecked(true);
                break;
        }

        online.setOnClickListener(this);
        offline.setOnClickListener(this);
        descOffline.setOnClickListener(this);
        descOnline.setOnClickListener(this);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches whose coordinates fall outside the root view's size close the dialog, for
        // example x = -3 or y greater than root.getHeight(); the event is still passed on to the
        // superclass.
        if (event.getX() < 0 || event.getX() > root.getWidth()
                || event.getY() < 0 || event.getY() > root.getHeight()) {
            finish();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        if (view == online || view == descOnline) {
            Settings.setSyncMode(OnlineMode.ONLINE);
            finish();
        } else if (view == offline || view == descOffline) {
            Settings.setSyncMode(OnlineMode.OFFLINE);
            finish();
        } else {
            finish();
        }
    }
}
