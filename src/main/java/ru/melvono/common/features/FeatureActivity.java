/*
 * Activity base that forwards options-menu and lifecycle callbacks to a list of Feature objects,
 * so behaviour can be composed from separate pieces. Features are called in the order they were
 * added. They receive onCreate after the activity's own super.onCreate, and onDestroy after
 * super.onDestroy.
 */
package ru.melvono.common.features;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public abstract class FeatureActivity extends SherlockFragmentActivity {

    private List<Feature> features = new ArrayList<Feature>(2);

    /**
     * Set by the first onCreateOptionsMenu; until then features get no prepare calls.
     */
    private boolean menuCreated = false;

    /**
     * Features added after onCreate miss that callback, so add them before the activity is
     * created.
     */
    public void addFeature(Feature feature) {
        features.add(feature);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menuCreated = true;
        for (Feature f : features)
            f.onCreateOptionsMenu(menu, getSupportMenuInflater());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        for (Feature f : features)
            if (menuCreated)
                f.onPrepareOptionsMenu(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The first feature that returns true consumes the item; later features and super are not
        // asked.
        for (Feature f : features)
            if (f.onOptionsItemSelected(item))
                return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        for (Feature feature : features)
            feature.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        for (Feature feature : features)
            feature.onDestroy();
    }
}
