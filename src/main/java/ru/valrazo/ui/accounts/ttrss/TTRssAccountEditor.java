/*
 * Lets the user add a TT-RSS account, or sign in again to an existing one, by entering a server
 * URL, login and password. When the starting intent carries an accountId, the URL and login are
 * filled in from the extras and locked, and that account's sync-error notification is cancelled.
 * OK runs a TTRssAuthTask inside a progress dialog. The activity learns that the task succeeded
 * only through a broadcast. Its receiver is registered in onCreate and unregistered in onDestroy,
 * and on that broadcast it sets RESULT_OK, resends the queued retry intents and closes.
 */
package ru.valrazo.ui.accounts.ttrss;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.seldalin.progress.ProgressDialog;
import ru.qualatix.greader.UnauthorizedException;
import ru.valrazo.Intents;
import ru.valrazo.R;
import ru.valrazo.sync.newtasks.NewSyncTask;

public class TTRssAccountEditor extends Activity implements View.OnClickListener {
    /**
     * Zero means a new account. TTRssAuthTask inserts a row when the id is 0 and otherwise updates
     * only that account's access token.
     */
    private long accountId = 0;
    private EditText url, login, password;
    private Button btnOk, btnCancel;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ttrss_account);
        url = (EditText) findViewById(R.id.TTRssServerName);
        login = (EditText) findViewById(R.id.GoogleLoginText);
        password = (EditText) findViewById(R.id.GoogleLoginPassword);
        btnOk = (Button) findViewById(R.id.GoogleLoginOK);
        btnOk.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.GoogleLoginCancel);
        btnCancel.setOnClickListener(this);
        View tokenExpired = findViewById(R.id.TTRssTokenExpired);

        Bundle extras = getIntent().getExtras();
        // In edit mode only a new password is needed, so the server and login fields are disabled.
        if ((extras != null) && extras.containsKey("accountId")) {
            accountId = extras.getLong("accountId");
            url.setText(extras.getString("url"));
            url.setEnabled(false);
            login.setText(extras.getString("accountName"));
            login.setEnabled(false);
            final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NewSyncTask.getSyncErrorNotificationId(accountId));
        } else {
            // The token-expired notice only makes sense for an existing account, so it is hidden
            // when no accountId is passed.
            tokenExpired.setVisibility(View.GONE);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TTRssAccountEditor.this.setResult(RESULT_OK);
                sendBroadcast(Intents.tokenChangeIntent);
                // Each queued retry intent is resent once, and then the list is cleared so the
                // same requests are not replayed a second time.
                for (Intent retry : UnauthorizedException.retryIntents)
                    sendBroadcast(retry);
                UnauthorizedException.retryIntents.clear();
                finish();
            }
        };
        // The receiver stays registered for the activity's whole life, so a broadcast sent while
        // the progress dialog is open still reaches it.
        registerReceiver(receiver, new IntentFilter("ru.valrazo.beta.prefix.AccountAdd"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Field values are read when OK is clicked and passed unchecked, so empty fields are sent to
     * the server as they are.
     */
    private void authAndSave() {
        ProgressDialog.showProgressDialog(this, new TTRssAuthTask(
                accountId, login.getText().toString(),
                password.getText().toString(),
                url.getText().toString()
        ));
    }

    @Override
    public void onClick(View view) {
        if (view == btnOk) {
            authAndSave();
        } else if (view == btnCancel) {
            finish();
        }
    }

}
