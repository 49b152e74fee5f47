/*
 * Handles Feedly sign-in. The embedded login view reports an authorization code to onSuccess. A
 * background task then trades the code for tokens, reads the user profile, stores the new account
 * and selects it, runs full initialization and broadcasts that an account was added. The activity
 * closes when that task ends, whether it succeeded or not. A login error only shows a toast and
 * leaves the screen open.
 */
package ru.valrazo.ui.accounts;

import android.os.Bundle;
import android.widget.Toast;

import ru.melvono.common.feedly.FeedlyLoginWebView;
import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ModernAsyncTask;
import ru.qualatix.feedly.Feedly;
import ru.qualatix.feedly.Protocol;
import ru.qualatix.feedly.model.Profile;
import ru.qualatix.feedly.model.TokenResponse;
import ru.valrazo.Init;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountType;
import ru.valrazo.ui.AppActivity;

public class FeedlyAccountActivity extends AppActivity implements FeedlyLoginWebView.LoginListener {
    private FeedlyLoginWebView login;

    public FeedlyAccountActivity() {
        super(false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedly_account);
        login = (FeedlyLoginWebView) findViewById(R.id.login);
        // The listener must be set before the page can report a result, or the code would never
        // reach onSuccess.
        login.setListener(this);
    }

    @Override
    public void onSuccess(final String code) {
        // Replaces the login page with a wait message, so the user cannot keep using it while the
        // exchange runs.
        login.loadData("<html><body>Please wait...</body></html>", "text/html", "UTF-8");
        final Feedly feedly = new Feedly(Protocol.HTTPS);

        new ModernAsyncTask<Void, Void, TokenResponse>() {
            @Override
            protected TokenResponse doInBackground(Void... voids) {
                try {
                    TokenResponse token = feedly.getRefreshToken(code);
                    // A temporary account with id 0 that carries only the two tokens, so the
                    // client can authenticate the profile request before any database row exists.
                    feedly.setAccount(new Account(0, null, 0, AccountType.FEEDLY, token.access, token.refresh, null, null));
                    Profile profile = feedly.getProfile();
                    // Uses the profile email as the label and stores the profile id and refresh
                    // token; the returned row id is the one selected next.
                    long accountId = ValraZo.getWriteDao().insertAccount(profile.email, token.access, AccountType.FEEDLY, true, profile.id, token.refresh, null);
                    ValraZo.getWriteDao().setSelectedAccount(accountId);
                    // Runs only after the account is stored and selected.
                    Init.initFull();
                    ValraZo.getCtx().sendBroadcast(Intents.accountAddIntent);
                    return token;
                } catch (Exception e) {
                    Logs.d("Feedly", "error", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(TokenResponse accessToken) {
                // Closes the screen for every result; the token is not read here.
                FeedlyAccountActivity.this.finish();
            }
        }.execute();
    }

    @Override
    public void onError(String error) {
        Toast.makeText(this, R.string.feedly_auth_error, Toast.LENGTH_LONG).show();
    }

}
