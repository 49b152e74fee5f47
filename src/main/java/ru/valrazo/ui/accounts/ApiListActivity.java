/*
 * Lets the user pick an account service for a new account. Each AccountType.ENABLED entry appears
 * as a plain list row. The clicked position is looked up in the same list, and the chosen type
 * opens its editor or the Feedly screen, after which this screen finishes.
 */
package ru.valrazo.ui.accounts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import ru.valrazo.model.AccountType;
import ru.valrazo.ui.accounts.classic.ClassicAccountEditor;
import ru.valrazo.ui.accounts.ttrss.TTRssAccountEditor;

public final class ApiListActivity extends SherlockActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);

        // ArrayAdapter shows each type's toString() in text1. Row positions match indexes in
        // AccountType.ENABLED, which onItemClick relies on.
        list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, AccountType.ENABLED));

        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AccountType accountType = AccountType.ENABLED.get(position);
        // A type that no case covers starts nothing, but the screen still finishes.
        switch (accountType) {
            case GOOGLE:
                // Unlike the calls in AccountExpiredActivity, no accountId or accountName extras
                // are sent here. The editor gets only the service type.
                startActivity(new Intent(this, ClassicAccountEditor.class).putExtra("accountType", AccountType.GOOGLE));
                break;
            case FEEDLY:
                startActivity(new Intent(this, FeedlyAccountActivity.class));
                break;
            case BAZQUX:
                startActivity(new Intent(this, ClassicAccountEditor.class).putExtra("accountType", AccountType.BAZQUX));
                break;
            case TT_RSS:
                startActivity(new Intent(this, TTRssAccountEditor.class));
                break;
        }
        finish();
    }
}
