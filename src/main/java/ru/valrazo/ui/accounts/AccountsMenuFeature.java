/*
 * Supplies the accounts screen's options menu. The add, backup and restore icons are tinted once
 * in the constructor and applied each time the menu is inflated. Add opens ApiListActivity, while
 * backup and restore call PreferencesActivity's static helpers with the fragment's current
 * activity. The lifecycle hooks are intentionally empty.
 */
package ru.valrazo.ui.accounts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import ru.melvono.common.features.Feature;
import ru.melvono.common.styles.StyleHelper;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.ui.preferences.PreferencesActivity;

public final class AccountsMenuFeature extends Feature {
    /**
     * Held only to reach the current activity when an item is selected.
     */
    private final AccountsFragment fragment;
    private final Drawable addIcon;
    private final Drawable backupIcon;
    private final Drawable restoreIcon;

    public AccountsMenuFeature(AccountsFragment fragment) {
        this.fragment = fragment;
        // Icons are tinted once with the action bar icon colour, defaulting to opaque white,
        // and reused for every menu.
        int color = StyleHelper.getColor(R.attr.action_barIcon, Color.WHITE);
        addIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, R.drawable.ic_add);
        backupIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, R.drawable.ic_save);
        restoreIcon = StyleHelper.maskImage(ValraZo.getCtx(), color, R.drawable.ic_restore);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.accounts_ac_main, menu);

        MenuItem add = menu.findItem(R.id.accounts_ac_main_menu_add);
        MenuItem backup = menu.findItem(R.id.accounts_ac_main_menu_backup);
        MenuItem restore = menu.findItem(R.id.accounts_ac_main_menu_restore);

        add.setIcon(addIcon);
        backup.setIcon(backupIcon);
        restore.setIcon(restoreIcon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for unknown items, and for any item while the fragment is detached,
        // leaving those to other handlers.
        boolean handled = false;
        Activity activity = fragment.getActivity();
        if (activity != null)
            switch (item.getItemId()) {
                case R.id.accounts_ac_main_menu_add:
                    activity.startActivity(new Intent(activity, ApiListActivity.class));
                    handled = true;
                    break;
                case R.id.accounts_ac_main_menu_backup:
                    PreferencesActivity.backup(activity);
                    handled = true;
                    break;
                case R.id.accounts_ac_main_menu_restore:
                    PreferencesActivity.restore(activity);
                    handled = true;
                    break;
            }
        return handled;
    }
}
