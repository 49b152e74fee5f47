/*
 * Supplies the account cursor for AccountsFragment. It queries CONTENT_URI_ACCOUNT_2 ordered by
 * _id on a background load, gives each row's column 0 as its item id, and returns
 * CONTENT_URI_ACCOUNT, a different URI from the one queried, as the notification URI.
 */
package ru.valrazo.ui.accounts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.melvono.common.content.loading.SimpleCursorProvider;
import ru.valrazo.ValraZo;
import ru.valrazo.data.contentproviders.ContentProvider;

public final class AccountsProvider extends SimpleCursorProvider {
    /**
     * The constructor is not public, so only code in this package, such as
     * AccountsFragment.show(), creates instances.
     */
    protected AccountsProvider(Context ctx) {
        super(ctx);
    }

    @Override
    protected Cursor loadInBackground() {
        return ValraZo.getCtx().getContentResolver().query(
                ContentProvider.CONTENT_URI_ACCOUNT_2,
                null, null, null, "_id");
    }

    @Override
    public long getItemId(int pos) {
        // get(pos) yields the cursor at that row. Column 0 is the account id that AccountsFragment
        // compares against 0 to tell user accounts from system ones.
        return get(pos).getLong(0);
    }

    @Override
    protected Uri getNotificationUri() {
        return ContentProvider.CONTENT_URI_ACCOUNT;
    }
}
