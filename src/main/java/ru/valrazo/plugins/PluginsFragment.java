/*
 * Shows plugins as a checkable list backed by a PluginsProvider cursor. Each row draws its icon
 * and label from the plugin's own package resources. Toggling a checkbox saves the choice under
 * the key DiscoveredBroadcastReceiver reads and updates the in-memory registry. Discovery restarts
 * whenever the fragment is created.
 */
package ru.valrazo.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import ru.melvono.common.content.MyContentRenderer;
import ru.melvono.common.content.loading.LoadingContentAdapter;
import ru.melvono.common.content.loading.LoadingListFragment;
import ru.valrazo.R;

/** Fragment with a list of plugins. */
public final class PluginsFragment extends LoadingListFragment<Cursor> implements CompoundButton.OnCheckedChangeListener, MyContentRenderer<Cursor> {

    public PluginsFragment() {
        super(R.layout.plugins_list);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replies arrive as broadcasts, and the resulting content URI notifications reload the
        // list.
        Plugins.discover();
    }

    public void show() {
        final Context ctx = getActivity();
        if (ctx != null) {
            setAdapter(new LoadingContentAdapter<Cursor>(ctx, new PluginsProvider(ctx), this));
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        // The tag is the cursor position stored in getView, used to find this row's cursor.
        final Integer pos = (Integer) compoundButton.getTag();
        final Cursor c = (Cursor) getAdapter().getItem(pos);
        // As used here, column 3 holds the package and column 0 the id, matching the preference
        // key format.
        final String pkg = c.getString(3);
        final String id = c.getString(0);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("plugin_" + pkg + "_" + id, isChecked);
        // commit writes synchronously, so the next discovery already sees the new value.
        edit.commit();
        for (final Plugin plugin : Plugins.plugins) {
            // The pair is unique in the set, so the loop can stop at the first match.
            if (plugin.pkg.equals(pkg) && plugin.id.equals(id)) {
                plugin.enabled = isChecked;
                break;
            }
        }
        // The flag is recomputed over all plugins because unchecking one must not clear it while
        // another stays enabled.
        Plugins.pluginsEnabled = false;
        for (final Plugin plugin : Plugins.plugins) Plugins.pluginsEnabled |= plugin.enabled;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
        // NOP.
    }

    @Override
    public View getView(final Context context, final int pos, final Cursor cursor, final View view, final boolean b) {
        final View result = (view != null) ? view : View.inflate(context, R.layout.plugins_item, null);
        final ImageView icon = (ImageView) result.findViewById(R.id.plugins_list_item_icon);
        final TextView label = (TextView) result.findViewById(R.id.plugins_list_item_label);
        final CheckBox chk = (CheckBox) result.findViewById(R.id.plugins_list_item_is_plugin_enabled);
        chk.setTag(cursor.getPosition());
        // The listener is attached before setChecked, so a recycled row whose state differs fires
        // onCheckedChanged and writes back this row's current value.
        chk.setOnCheckedChangeListener(PluginsFragment.this);
        chk.setChecked(cursor.getInt(4) == 1);
        try {
            // Icon and label ids belong to the plugin's package, so that package's resources are
            // used; if it is not installed, the row shows no icon and an empty label.
            final Resources rs = getActivity().getPackageManager().getResourcesForApplication(cursor.getString(3));
            icon.setImageDrawable(rs.getDrawable(cursor.getInt(1)));
            label.setText(rs.getText(cursor.getInt(2)));
        } catch (PackageManager.NameNotFoundException e) {
            icon.setImageDrawable(null);
            label.setText("");
        }
        return result;
    }

}
