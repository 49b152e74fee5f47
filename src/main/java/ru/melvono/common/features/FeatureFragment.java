/*
 * Fragment counterpart of the activity dispatch: forwards menu, activity-result and lifecycle
 * callbacks (create, resume, pause, destroy) to its Feature list. Features are called in insertion
 * order, each time after the fragment's own super call. A feature must be added before onCreate
 * runs to receive it.
 */
package ru.melvono.common.features;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public abstract class FeatureFragment extends SherlockFragment {

    private List<Feature> features = new ArrayList<Feature>(2);

    /**
     * Stays false until onCreateOptionsMenu has run, so onPrepareOptionsMenu skips features whose
     * menu items were never created.
     */
    private boolean menuCreated = false;


    public void addFeature(Feature feature) {
        features.add(feature);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menuCreated = true;

        for (Feature f : features)
            f.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        for (Feature f : features)
            if (menuCreated)
                f.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The first feature that returns true consumes the item; when none does, false is returned
        // without consulting super.
        for (Feature f : features)
            if (f.onOptionsItemSelected(item))
                return true;

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every feature sees every result, so each feature must check the request code itself.
        for (Feature feature : features)
            feature.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        for (Feature feature : features)
            feature.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        for (Feature feature : features)
            feature.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        for (Feature feature : features)
            feature.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        for (Feature feature : features)
            feature.onPause();
    }



}
