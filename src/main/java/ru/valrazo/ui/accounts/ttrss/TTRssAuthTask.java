/*
 * Logs in to a TT-RSS server through its JSON API and turns the reply into an AuthResult. run does
 * the request and keeps the outcome in a volatile field, and onPostExecute reads that field
 * afterwards to save the account or show an error. Any exception in run is only logged, which
 * leaves the field null, and onPostExecute reports that case as a network error. On success, a new
 * account is inserted with the URL, or an existing one gets its token replaced, and the
 * account-add broadcast is sent.
 */
package ru.valrazo.ui.accounts.ttrss;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.melvono.common.logs.Logs;
import ru.seldalin.progress.ProgressDialogTask;
import ru.brisarex.HttpTools;
import ru.brisarex.MapTools;
import ru.brisarex.StreamTools;
import ru.qualatix.greader.UnauthorizedException;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.model.Account;
import ru.valrazo.model.AccountType;
import ru.valrazo.ui.accounts.classic.AuthResult;

public final class TTRssAuthTask extends ProgressDialogTask implements Serializable {
    private final long accountId;
    private final String login, password, url;
    private volatile AuthResult result;

    public TTRssAuthTask(long accountId, String login, String password, String url) {
        this.accountId = accountId;
        this.login = login;
        this.password = password;
        this.url = url;
    }

    @Override
    public void run(Activity ctx) {
        try {
            auth();
        } catch (Exception e) {
            Logs.d("TT-rss", e.getMessage(), e);
        }
    }

    /**
     * The body is posted to the URL exactly as entered, for example
     * {"op":"login","user":"bob","password":"pw"}. A status of 0 makes content.session_id the
     * access token and login plus the TT_RSS addon the label. A missing key throws JSONException,
     * which run catches.
     */
    private void auth() throws JSONException, IOException {
        JSONObject request = new JSONObject(),
                result = new JSONObject(postResult(url, request.put("op", "login").put("user", login).put("password", password).toString()));
        // Any non-zero status is treated as failure. For example, a content.error of "X" later
        // shows as the LoginError text followed by ". X".
        if (result.getInt("status") != 0) {
            this.result = new AuthResult(null, null, result.getJSONObject("content").getString("error"));
        } else {
            this.result = new AuthResult(new Account(accountId, login + AccountType.TT_RSS.getAddon(), 0,
                    AccountType.TT_RSS, result.getJSONObject("content").getString("session_id"), null, null, url), null, null);
        }
    }

    @Override
    public void onPostExecute(Activity ctx) {
        // The flag is cleared on every outcome, including the early network-error return.
        UnauthorizedException.regeneratingToken = false;
        // auth() failed with an exception before a result was produced
        if (result == null) {
            Toast.makeText(ctx, R.string.NetworkError, Toast.LENGTH_LONG).show();
            return;
        }
        // The branches are checked in order: a saved account first, then an exception, then an
        // error string, and finally a generic login error.
        if (result.account != null) {
            // An id of 0 comes from the editor's new-account mode. An existing account keeps its
            // row and only its token is replaced.
            if (result.account.id == 0)
                ValraZo.getWriteDao().insertAccount(result.account.label, result.account.accessToken, result.account.accountType, true, null, null, url);
            else
                ValraZo.getWriteDao().updateAccountAccessToken(result.account.id, result.account.accessToken);
            ctx.sendBroadcast(Intents.accountAddIntent);
        } else if (result.exc != null) {
            String s = ctx.getString(R.string.NetworkError);
            Toast.makeText(ctx, s + result.exc, Toast.LENGTH_LONG).show();
        } else if (result.error != null) {
            // A CaptchaRequired error opens a browser page where the user can unlock the login, in
            // addition to showing the toast.
            if (result.error.equals("CaptchaRequired")) {
                Toast.makeText(ctx, R.string.GoogleLoginCaptchaRequired, Toast.LENGTH_LONG).show();
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/accounts/DisplayUnlockCaptcha"));
                ctx.startActivity(browserIntent);
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.LoginError) + ". " + result.error, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(ctx, R.string.LoginError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The whole reply body is read into one string. The stream is closed in the finally block even
     * if reading throws.
     */
    private String postResult(String url, String postData) throws IOException {
        InputStream in = request(url, postData, "POST").getInputStream();
        try {
            String result = StreamTools.readToString(in);
            // the response carries the session id, so only its size is logged
            Logs.d("TT-rss", url + " result length=" + result.length());
            return result;
        } finally {
            StreamTools.close(in);
        }
    }

    /**
     * Every request declares a JSON content type. The data and the method are passed through to
     * HttpTools unchanged.
     */
    private HttpURLConnection request(String url, String data, String method) throws IOException {
        return HttpTools.request(
                url,
                MapTools.asMap("Content-Type", "application/json"),
                data,
                method
        );
    }

}
