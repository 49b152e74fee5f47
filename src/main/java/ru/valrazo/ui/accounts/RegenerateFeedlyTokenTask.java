/*
 * Renews a Feedly access token from the account's refresh token while a progress dialog is shown.
 * run does the network exchange, saves the new access token and records whether it worked.
 * onPostExecute then either replays the intents queued in UnauthorizedException or shows an error
 * toast. The task is Parcelable and writes only the account and the first flag, so a rebuilt task
 * always starts with success false.
 */
package ru.valrazo.ui.accounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import ru.seldalin.progress.ProgressDialogTask;
import ru.qualatix.feedly.Feedly;
import ru.qualatix.feedly.Protocol;
import ru.qualatix.feedly.model.TokenResponse;
import ru.qualatix.greader.UnauthorizedException;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.model.Account;

public final class RegenerateFeedlyTokenTask extends ProgressDialogTask implements Parcelable {
    private final Account account;
    private final boolean first;
    /**
     * Volatile because run writes it and onPostExecute, on the UI thread, reads it.
     */
    private volatile boolean success = false;

    public RegenerateFeedlyTokenTask(Account account) {
        this(account, true);
    }

    public RegenerateFeedlyTokenTask(Account account, boolean first) {
        this.account = account;
        this.first = first;
    }

    @Override
    public void processText(TextView tv) {
        tv.setText(R.string.feedly_token_expired);
    }

    /**
     * Вызывается в UI потоке
     */
    @Override
    public void onPostExecute(Activity ctx) {
        // The queue is copied first so the replay loop can still send the intents after the shared
        // set has been cleared.
        Set<Intent> retries = new HashSet<Intent>(UnauthorizedException.retryIntents);
        // On success the regenerating flag is reset and the queue emptied before anything is
        // re-sent; the token-change broadcast goes out before the retries. On failure only the
        // toast appears, and the flag and the queue stay as they were.
        if (success) {
            UnauthorizedException.regeneratingToken = false;
            UnauthorizedException.retryIntents.clear();
            ctx.sendBroadcast(Intents.tokenChangeIntent);
            for (Intent retry : retries) {
                ctx.sendBroadcast(retry);
            }
        } else {
            Toast.makeText(ctx, R.string.token_update_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void run(Activity ctx) {
        try {
            Feedly feedly = new Feedly(Protocol.HTTPS);
            // Only the new access token is saved; the stored refresh token is left unchanged.
            TokenResponse response = feedly.getAccessToken(account.refreshToken);
            ValraZo.getWriteDao().updateAccountAccessToken(account.id, response.access);
            ctx.sendBroadcast(Intents.accountAddIntent);
            success = true;
        } catch (Exception ignored) {
            // Any exception, from the network or the database, counts as failure.
            success = false;
        }
    }

    public RegenerateFeedlyTokenTask(Parcel source) {
        // Reads the fields in the same order writeToParcel writes them: the account first, then
        // the flag as 1 or 0.
        account = (Account) source.readSerializable();
        first = source.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(account);
        out.writeInt(first ? 1 : 0);
    }

    /**
     * Android rebuilds the task from a parcel through this static CREATOR field.
     */
    public static final Parcelable.Creator<RegenerateFeedlyTokenTask> CREATOR = new TaskCreator();

    public static class TaskCreator implements Parcelable.Creator<RegenerateFeedlyTokenTask> {

        @Override
        public RegenerateFeedlyTokenTask createFromParcel(Parcel source) {
            return new RegenerateFeedlyTokenTask(source);
        }

        @Override
        public RegenerateFeedlyTokenTask[] newArray(int size) {
            return new RegenerateFeedlyTokenTask[size];
        }
    }

}
