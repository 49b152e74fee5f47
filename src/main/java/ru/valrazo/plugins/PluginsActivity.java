/*
 * Hosts the PluginsFragment declared in the layout. It rebuilds the fragment's adapter on create
 * and again on every resume, so the list reflects plugins found since. The home button simply
 * finishes the activity.
 */
package ru.valrazo.plugins;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

import ru.valrazo.R;
import ru.valrazo.ui.AppActivity;

/** Plugins activity. */
public final class PluginsActivity extends AppActivity {

    private PluginsFragment fragment;

    public PluginsActivity() {
        super(false, true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugins);
        // R.layout.plugins must contain a PluginsFragment with this id; otherwise fragment is null
        // and show() below fails.
        fragment = (PluginsFragment) getSupportFragmentManager().findFragmentById(R.id.plugins_fragment);
        fragment.show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        // The up arrow closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragment.show();
    }
}
