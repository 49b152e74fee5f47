/*
 * Each method mirrors the Activity or Fragment callback of the same name with an empty body, so
 * the host can forward every callback to every feature without checks.
 */
package ru.melvono.common.features;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * A plug-in of FeatureFragment/FeatureActivity, called back in list order. Every callback is a
 * no-op, so a feature overrides only what it needs. It is a BroadcastReceiver so that it can
 * register itself for broadcasts.
 */
public abstract class Feature extends BroadcastReceiver {

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onDestroy() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    /**
     * @return true if the item was handled
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
