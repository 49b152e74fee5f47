/*
 * Signs in with a login and password against the host of the chosen account type while a progress
 * dialog is shown. run asks the GoogleReader client for auth parameters and turns them into an
 * AuthResult. onPostExecute, on the UI thread, stores the account or reports the error. An
 * accountId of 0 means a new account; any other value updates that account's token.
 */
package ru.valrazo.ui.accounts.classic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import ru.melvono.common.logs.Logs;
import ru.seldalin.progress.ProgressDialogTask;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.UnauthorizedException;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountType;

public final class AuthTask extends ProgressDialogTask implements Serializable {
    private final long accountId;
    private final String login;
    private final String password;
    private final AccountType accountType;
    /**
     * Volatile because run writes it and onPostExecute reads it; run sets it on every path, so it
     * is never null there.
     */
    private volatile AuthResult result;

    public AuthTask(long accountId, String login, String password, AccountType accountType) {
        this.accountId = accountId;
        this.login = login;
        this.password = password;
        this.accountType = accountType;
    }

    @Override
    public void run(Activity ctx) {
        GoogleReader reader = new GoogleReader("https://", accountType.getHost());
        Map<String, String> params;
        try {
            params = reader.authentificate(login, password);
            // Without "SID" the attempt counts as failed. Known "Error" codes map to localized
            // messages, and any other code passes through unchanged. "CaptchaRequired" passes
            // through this way and onPostExecute handles it. A missing code gives a null message,
            // which ends in the generic error toast.
            if (!params.containsKey("SID")) {
                Logs.d(null, "Can't auth: " + params);
                String error = params.get("Error");
                String message;
                if ("BadAuthentication".equals(error)) {
                    message = ctx.getString(R.string.auth_bad);
                } else if ("NotVerified".equals(error)) {
                    message = ctx.getString(R.string.auth_not_verified);
                } else if ("TermsNotAgreed".equals(error)) {
                    message = ctx.getString(R.string.auth_terms_not_agreed);
                } else if ("Unknown".equals(error)) {
                    message = ctx.getString(R.string.auth_unknown);
                } else if ("AccountDeleted".equals(error)) {
                    message = ctx.getString(R.string.auth_account_deleted);
                } else if ("AccountDisabled".equals(error)) {
                    message = ctx.getString(R.string.auth_account_disabled);
                } else if ("ServiceDisabled".equals(error)) {
                    message = ctx.getString(R.string.auth_service_disabled);
                } else if ("ServiceUnavailable".equals(error)) {
                    message = ctx.getString(R.string.auth_service_unavailable);
                } else {
                    message = error;
                }
                result = new AuthResult(null, null, message);
                return;
            }
        } catch (IOException e) {
            // Both exc and a text are set, but onPostExecute checks exc first, so the toast shows
            // the exception.
            result = new AuthResult(null, e, "Unknown error: " + e.toString());
            return;
        }
        String accountName;
        // A login without "@" gets the type's suffix appended; a login that already has "@" is
        // used as it is.
        if (!login.contains("@")) {
            accountName = login + accountType.getAddon();
        } else {
            accountName = login;
        }
        // The token is taken from the "Auth" parameter, and the id passed in is kept, so 0 still
        // marks a new account.
        result = new AuthResult(new Account(accountId, accountName, 0, accountType, params.get("Auth"), null, null, null), null, null);
    }

    @Override
    public void onPostExecute(Activity ctx) {
        UnauthorizedException.regeneratingToken = false;

        if (result.account != null) {
            // Id 0 inserts a new row; any other id replaces only that account's access token.
            if (result.account.id == 0) {
                ValraZo.getWriteDao().insertAccount(result.account.label, result.account.accessToken, result.account.accountType, true, null, null, null);
            } else {
                ValraZo.getWriteDao().updateAccountAccessToken(result.account.id, result.account.accessToken);
            }
            ctx.sendBroadcast(Intents.accountAddIntent);
        } else if (result.exc != null) {
            String text = ctx.getString(R.string.auth_exception);
            Toast.makeText(ctx, text + result.exc, Toast.LENGTH_LONG).show();
        } else if (result.error != null) {
            // A captcha demand opens a browser page where the user can unlock sign-in and then try
            // again.
            if (result.error.equals("CaptchaRequired")) {
                Toast.makeText(ctx, R.string.auth_captcha_required, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.google.com/accounts/DisplayUnlockCaptcha"));
                ctx.startActivity(intent);
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.auth_error) + ". " + result.error, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(ctx, R.string.auth_error, Toast.LENGTH_LONG).show();
        }
    }

}
