/*
 * Renews a Google account's token through Android's AccountManager while a progress dialog is
 * shown. run finds the device account whose name matches the stored one, invalidates the token
 * held in the database and asks for a new "reader" token. It then saves that token and sets found.
 * If the request fails on a first attempt, run starts one more task with first set to false; that
 * second task starts no further one. onPostExecute replays the queued retry intents when found is
 * true; otherwise it opens ClassicAccountEditor so the user can sign in manually.
 */
package ru.valrazo.ui.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import ru.melvono.common.logs.Logs;
import ru.seldalin.progress.ProgressDialog;
import ru.seldalin.progress.ProgressDialogTask;
import ru.qualatix.greader.UnauthorizedException;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.model.AccountType;
import ru.valrazo.ui.accounts.classic.ClassicAccountEditor;

public final class RegenerateTokenTask extends ProgressDialogTask implements Parcelable {
    private final long accountId;
    private final String accountName;
    private final boolean first; // первая ли эта попытка?
    /**
     * Volatile because run sets it and onPostExecute, on the UI thread, reads it.
     */
    private volatile boolean found = false;

    public RegenerateTokenTask(long accountId, String accountName) {
        this.accountId = accountId;
        this.accountName = accountName;
        this.first = true;
    }

    public RegenerateTokenTask(long accountId, String accountName, boolean first) {
        this.accountId = accountId;
        this.accountName = accountName;
        this.first = first;
    }

    @Override
    public void processText(TextView tv) {
        tv.setText(R.string.google_token_expired);
    }

    /**
     * Вызывается в UI потоке
     */
    @Override
    public void onPostExecute(Activity ctx) {
        // The queue is cleared only once a token was renewed here; otherwise ClassicAccountEditor
        // re-sends it after the new sign-in and clears it then.
        Set<Intent> retries = new HashSet<Intent>(UnauthorizedException.retryIntents);
        // Reset in both branches below, unlike the queue.
        UnauthorizedException.regeneratingToken = false;
        if (!found) {
            // Passing accountId makes the editor prefill and lock the login field and cancel that
            // account's sync-error notification.
            Intent intent = new Intent(ctx, ClassicAccountEditor.class);
            intent.putExtra("accountType", AccountType.GOOGLE);
            intent.putExtra("accountId", accountId);
            intent.putExtra("accountName", accountName);
            ctx.startActivity(intent);
            Toast.makeText(ctx, R.string.account_edit, Toast.LENGTH_LONG).show();
        } else {
            UnauthorizedException.retryIntents.clear();
            ctx.sendBroadcast(Intents.tokenChangeIntent);
            for (Intent retry : retries) {
                ctx.sendBroadcast(retry);
            }
        }
    }

    @Override
    public void run(Activity ctx) {
        AccountManager mgr = AccountManager.get(ctx);
        // Only accounts of type "com.google" are checked. If none matches the name, the loop ends
        // with found still false, which leads to the editor path.
        for (final Account account : mgr.getAccountsByType("com.google")) {
            if (Logs.enabled) {
                Log.d("RegenerateTokenTask", "found account " + account.name);
            }
            if (accountName.equals(account.name)) {
                // Invalidates the token currently stored for this account, so the account manager
                // cannot return that same cached token again.
                mgr.invalidateAuthToken("com.google", ValraZo.getReadDao().getAccount(accountId).accessToken);
                @SuppressWarnings("deprecation")
                AccountManagerFuture<Bundle> future = mgr.getAuthToken(account, "reader", null, ctx, null, null);
                Bundle result;
                try {
                    result = future.getResult();
                } catch (Exception e) {
                    if (first) {
                        // The follow-up task gets first = false, which limits the automatic
                        // retries to one; return leaves found false.
                        ProgressDialog.showProgressDialog(ctx, new RegenerateTokenTask(accountId, accountName, false));
                    }
                    return;
                }
                String newToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                ValraZo.getWriteDao().updateAccountAccessToken(accountId, newToken);
                ctx.sendBroadcast(Intents.accountAddIntent);
                found = true;
                // Stops at the first account whose name matches.
                break;
            }
        }
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: id, name, then the flag.
     */
    public RegenerateTokenTask(Parcel source) {
        accountId = source.readLong();
        accountName = source.readString();
        first = source.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(accountId);
        out.writeString(accountName);
        out.writeInt(first ? 1 : 0);
    }

    public static final Parcelable.Creator<RegenerateTokenTask> CREATOR = new TaskCreator();

    public static class TaskCreator implements Parcelable.Creator<RegenerateTokenTask> {

        @Override
        public RegenerateTokenTask createFromParcel(Parcel source) {
            return new RegenerateTokenTask(source);
        }

        @Override
        public RegenerateTokenTask[] newArray(int size) {
            return new RegenerateTokenTask[size];
        }
    }
}
