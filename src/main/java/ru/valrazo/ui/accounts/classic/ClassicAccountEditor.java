/*
 * Login and password screen for classic accounts. It adds a new account, or re-enters credentials
 * for an existing one when started with an accountId extra. OK runs AuthTask in a progress dialog.
 * A receiver, registered in onCreate and removed in onDestroy, sets RESULT_OK on each broadcast of
 * its action. It then sends the token-change broadcast, replays and clears the queued retry
 * intents, and closes the screen.
 */
package ru.valrazo.ui.accounts.classic;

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
import ru.valrazo.model.AccountType;
import ru.valrazo.sync.newtasks.NewSyncTask;

public class ClassicAccountEditor extends Activity implements View.OnClickListener {
    private AccountType accountType;
    private EditText login;
    private EditText password;
    private Button btnOk;
    private Button btnCancel;
    private BroadcastReceiver receiver;
    /**
     * Stays 0 for a new account, which makes AuthTask insert a row instead of updating one.
     */
    private long accountId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account);
        login = (EditText) findViewById(R.id.login);
        password = (EditText) findViewById(R.id.password);
        btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        View tokenExpired = findViewById(R.id.tokenExpired);

        Bundle extras = getIntent().getExtras();
        accountType = (AccountType) getIntent().getSerializableExtra("accountType");
        // Existing-account mode: the login is fixed to the stored name, and that account's
        // sync-error notification is cancelled.
        if (extras != null && extras.containsKey("accountId")) {
            accountId = extras.getLong("accountId");
            login.setText(extras.getString("accountName"));
            login.setEnabled(false);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NewSyncTask.getSyncErrorNotificationId(accountId));
        } else {
            // The expired-token notice is hidden for a new account only.
            tokenExpired.setVisibility(View.GONE);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ClassicAccountEditor.this.setResult(RESULT_OK);
                sendBroadcast(Intents.tokenChangeIntent);
                // The intents are sent first and the shared queue is cleared afterwards, so each
                // queued intent is sent once by this receiver.
                for (Intent retry : UnauthorizedException.retryIntents)
                    sendBroadcast(retry);
                UnauthorizedException.retryIntents.clear();
                ClassicAccountEditor.this.finish();
            }
        };
        registerReceiver(receiver, new IntentFilter("ru.valrazo.beta.prefix.AccountAdd"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; if this call were dropped, the receiver would
        // outlive the activity.
        unregisterReceiver(receiver);
    }

    private void authAndSave() {
        // Reads both fields at click time, so each click starts a new task with the current text.
        ProgressDialog.showProgressDialog(ClassicAccountEditor.this, new AuthTask(accountId, login.getText().toString(), password.getText().toString(), accountType));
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
