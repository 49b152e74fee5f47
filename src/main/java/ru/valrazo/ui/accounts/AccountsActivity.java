/*
 * Hosts AccountsFragment, declared in the layout. It asks the fragment to reload the accounts list
 * on create and on every resume, so changes made in other screens appear on return. The home/up
 * item closes the screen.
 */
package ru.valrazo.ui.accounts;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

import ru.valrazo.R;
import ru.valrazo.ui.AppActivity;

public final class AccountsActivity extends AppActivity {
    private AccountsFragment fragment;

    public AccountsActivity() {
        super(false, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_ac);
        // The fragment must exist in accounts_ac under R.id.fragment, or the show() call that
        // follows would fail.
        fragment = (AccountsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value;
        switch (item.getItemId()) {
            // Finishes and reports the item as handled. Every other item is left to the
            // superclass.
            case android.R.id.home:
                finish();
                value = true;
                break;
            default:
                value = super.onOptionsItemSelected(item);
        }

        return value;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first start builds the adapter twice.
        fragment.show();
    }
}
