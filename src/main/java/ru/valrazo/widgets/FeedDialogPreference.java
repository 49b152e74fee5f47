/*
 * Activity that lets the user pick an account and then one of its streams, and hands the choice
 * back to its caller as a result. On create it marks the result cancelled, loads all accounts on a
 * background task and fills the account spinner once they arrive. Each spinner selection tells the
 * embedded FeedsFragment to show that account's streams. When the fragment calls back through
 * showStream, the account id, stream type name, stream id and label become an OK result and the
 * activity finishes; the cancel button finishes with the cancelled result left in place.
 */
package ru.valrazo.widgets;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.melvono.common.task.ModernAsyncTask;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.data.Queries;
import ru.valrazo.data.dao.ReadDao;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.Account;
import ru.valrazo.ui.AppActivity;
import ru.valrazo.ui.feeds.FeedsFragment;

public final class FeedDialogPreference extends AppActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, FeedsFragment.HostActivity {
    /**
     * Built only after the background account load finishes; until then it is null, but the
     * spinner cannot report a selection before this same adapter is set on it.
     */
    private ArrayAdapter<Account> adapter;
    private Button cancel;
    /**
     * Embedded feeds fragment; it receives the selected account and calls back showStream when a
     * stream is picked.
     */
    private FeedsFragment fragment;

    public FeedDialogPreference() {
        super(false, true);
    }

    @Override
    public void showStream(StreamInfo stream, String label, boolean starred) {
        // The extra keys match what the configuration screen reads back: accountId and parentId as
        // longs, typeId as the enum constant name, parentTitle as the label.
        setResult(RESULT_OK, new Intent()
                .putExtra("accountId", stream.accountId)
                .putExtra("typeId", stream.type.name())
                .putExtra("parentId", stream.id)
                .putExtra("parentTitle", label)
        );
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that backing out, or pressing cancel, returns RESULT_CANCELED with no data.
        this.setResult(RESULT_CANCELED);
        this.setContentView(R.layout.feed_dialog);

        final Spinner accSpinner = (Spinner) this.findViewById(R.id.account);
        // Registered before the adapter exists; the first selection event comes once the async
        // task sets the adapter, which makes the fragment show the first account.
        accSpinner.setOnItemSelectedListener(this);

        // Accounts are read off the UI thread; the list reaches the spinner only in onPostExecute,
        // which runs on the UI thread.
        new ModernAsyncTask<Void, Void, List<Account>>() {
            @Override
            protected List<Account> doInBackground(final Void... params) {
                final List<Account> accs = new ArrayList<>();
                // Each cursor row becomes one Account, appended in cursor order, and that order is
                // the spinner order.
                ValraZo.getReadDao().processAllAccounts(FeedDialogPreference.this, Queries.AccountQuery.PROJECTION, new ReadDao.CursorProcessor() {
                    @Override
                    public void process(final Cursor c) {
                        accs.add(ReadDao.readAccount(c));
                    }
                });
                return accs;
            }

            @Override
            protected void onPostExecute(final List<Account> accounts) {
                super.onPostExecute(accounts);

                // The list is copied into an array for the adapter; with no accounts the spinner
                // stays empty, nothing is selected and the fragment is never told to show
                // anything.
                FeedDialogPreference.this.adapter = new ArrayAdapter<Account>(FeedDialogPreference.this, android.R.layout.simple_spinner_item, accounts.toArray(new Account[accounts.size()])) {
                    @Override
                    public View getView(final int position, final View convertView, final ViewGroup parent) {
                        TextView view = (TextView) super.getView(position, convertView, parent);
                        // The closed spinner shows the account label instead of toString(), in
                        // black text.
                        view.setText(getItem(position).label);
                        view.setTextColor(Color.BLACK);
                        return view;
                    }

                    @Override
                    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                        // Drop-down rows also show the label but keep the drop-down layout's own
                        // text colour.
                        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                        view.setText(getItem(position).label);
                        return view;
                    }
                };
                FeedDialogPreference.this.adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                accSpinner.setAdapter(FeedDialogPreference.this.adapter);
            }
        }.execute();

        // The fragment comes from the feed_dialog layout, so it can be looked up right after
        // setContentView.
        this.fragment = (FeedsFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment);

        // Keeps the fragment from adding its menu items to this picker.
        this.fragment.setHasOptionsMenu(false);

        this.cancel = (Button) this.findViewById(R.id.cancel);
        this.cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // Only the cancel button is wired to this listener; the check keeps any other view from
        // closing the screen.
        if (view == this.cancel) {
            this.finish();
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View selectedView, final int position, final long id) {
        // position indexes the adapter's array, so it maps straight to the Account loaded for that
        // row.
        this.fragment.show(this.adapter.getItem(position));
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        //nothing
    }
}
