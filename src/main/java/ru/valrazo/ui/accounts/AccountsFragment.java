/*
 * Shows the account list and the actions on it. Rows come from AccountsProvider through a
 * LoadingContentAdapter, with this fragment rendering each row. Tapping a row selects that account
 * and reinitialises in the background, then finishes the host with RESULT_OK. Tapping a row's gear
 * area opens that account's preferences. A long press on a user account offers delete behind a
 * confirmation dialog. The options menu comes from AccountsMenuFeature. A broadcast receiver,
 * registered for the fragment's lifetime, also finishes the host with RESULT_OK.
 */
package ru.valrazo.ui.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.melvono.common.content.MyContentRenderer;
import ru.melvono.common.content.loading.LoadingContentAdapter;
import ru.melvono.common.content.loading.LoadingListFragment;
import ru.melvono.common.styles.StyleHelper;
import ru.melvono.common.task.ModernAsyncTask;
import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.model.AccountPreferences;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

public final class AccountsFragment extends LoadingListFragment<Cursor> implements View.OnClickListener, MyContentRenderer<Cursor> {
    public AccountsFragment() {
        super(R.layout.accounts_fragment);
        // The add, backup and restore menu items come from this feature rather than from this
        // class.
        addFeature(new AccountsMenuFeature(this));
    }

    /**
     * Closes the host activity with RESULT_OK when the broadcast arrives. The getActivity() check
     * skips the call when the fragment is not attached.
     */
    private final BroadcastReceiver okReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    };
    /**
     * Built in onCreateView and set on every row in getView, so it must exist before any row is
     * rendered.
     */
    private Drawable settingsIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Long presses on list rows are routed to this fragment's onCreateContextMenu.
        registerForContextMenu(getListView());
        getListView().setOnCreateContextMenuListener(this);

        // Masks the configuration icon with the theme's iconColor attribute, falling back to 0
        // when the attribute is missing.
        int color = StyleHelper.getColor(R.attr.iconColor, 0);
        settingsIcon = StyleHelper.maskImage0(getActivity(), color, R.drawable.ic_configuration);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Registered on the application context rather than the activity, so it stays registered
        // until the matching unregister in onDestroy.
        ValraZo.getCtx().registerReceiver(okReceiver, new IntentFilter("ru.valrazo.beta.prefix.SysAccountReceived"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate. Unregistering a receiver that was never
        // registered would throw IllegalArgumentException.
        ValraZo.getCtx().unregisterReceiver(okReceiver);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The context menu, and with it delete, is offered only for user accounts, ids above 0.
        if (info.id > 0)
            getActivity().getMenuInflater().inflate(R.menu.accounts_items_context, menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.accounts_items_context_menu_delete:
                // Held as final so the dialog callback can use it later. info.id is the row's item
                // id, which AccountsProvider takes from cursor column 0.
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.ReallyDelete)
                        .setMessage(R.string.ReallyDelete_mes)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes through the write DAO and then calls show(), which
                                // builds a fresh adapter so the list reloads.
                                ValraZo.getWriteDao().deleteAccount(info.id);
                                show();
                            }

                        })
                        .setNegativeButton(R.string.No, null).show();
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Each call replaces the adapter with a new one over a new AccountsProvider. When the fragment
     * has no activity, nothing happens.
     */
    public void show() {
        Context ctx = getActivity();
        if (ctx != null)
            setAdapter(new LoadingContentAdapter<Cursor>(ctx, new AccountsProvider(ctx), this));
    }

    @Override
    public View getView(Context context, int pos, Cursor cursor, View convertView, boolean loading) {
        View v = convertView;
        if (v == null) {
            v = View.inflate(context, R.layout.accounts_item, null);
        }

        v.setEnabled(true);

        final ImageView iv = (ImageView) v.findViewById(R.id.image);
        iv.setImageDrawable(settingsIcon);

        // Column 0 holds the account id and column 2 the label. AccountsProvider.getItemId uses
        // column 0 as well.
        final long accountId = cursor.getLong(0);
        final String accountLabel = cursor.getString(2);

        final TextView labelView = (TextView) v.findViewById(R.id.text1);
        final TextView infoView = (TextView) v.findViewById(R.id.lblAdditionInfo);

        labelView.setText(accountLabel);

        ((RelativeLayout) iv.getParent()).setOnClickListener(this);
        ((RelativeLayout) iv.getParent()).setTag(R.id.account_id, accountId);
        ((RelativeLayout) iv.getParent()).setTag(R.id.account_name, accountLabel);

        // User accounts (id above 0) show the gear and their auto-sync state, displayed as the
        // SyncState text, ": ", then Enabled or Disabled. Other ids hide the gear and are labelled
        // System.
        if (accountId > 0) {
            ((RelativeLayout) iv.getParent()).setVisibility(View.VISIBLE);
            infoView.setText(R.string.LoadingFolders);
            final AccountPreferences ap = AccountPreferencesActivity.getPreferences(accountId, context);
            final String syncStatus = ap.autoSync ? getString(R.string.Enabled) : getString(R.string.Disabled);
            infoView.setText(getString(R.string.SyncState) + ": " + syncStatus);
        } else {
            ((RelativeLayout) iv.getParent()).setVisibility(View.GONE);
            infoView.setText(R.string.LoadingFolders);
            infoView.setText(R.string.System);
        }

        return v;
    }


    public void onClick(View view) {
        // Only the gear parents are RelativeLayouts with this listener. The id tag is read back as
        // Long because the long passed to setTag was boxed.
        if (view instanceof RelativeLayout) {
            final Intent intent = new Intent(getActivity(), AccountPreferencesActivity.class);
            intent.putExtra("accountId", (Long) view.getTag(R.id.account_id));
            intent.putExtra("accountName", (String) view.getTag(R.id.account_name));
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, int position, final long id) {
        final FragmentActivity activity = getActivity();
        if (activity != null)
            new ModernAsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    ValraZo.getWriteDao().setSelectedAccount(id);
                    Init.initFull();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }.execute();
    }
}
