/*
 * Builds a small dialog in code with the network error text and Retry and Cancel buttons side by
 * side. Both buttons go through onClick, which reads the retryIntent extra of the latest intent,
 * broadcasts it only for Retry, clears that account's sync error notification and finishes.
 * Without the extra, a click only finishes.
 */
package ru.valrazo.sync;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.valrazo.R;
import ru.valrazo.sync.newtasks.NewSyncTask;

/**
 * Opened from the sync error notification. Retry re-sends the "retryIntent" extra to
 * RetryIntentReceiver; both buttons dismiss the notification.
 */
public class RetryDialog extends Activity implements View.OnClickListener {
    private Button retry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is 16dp converted to pixels, for example 32 px at density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(this);
        text.setText(R.string.network_error);
        layout.addView(text);
        LinearLayout buttons = new LinearLayout(this);
        retry = new Button(this);
        retry.setText(R.string.retry);
        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        for (Button b : new Button[]{retry, cancel}) {
            b.setOnClickListener(this);
            // Zero width with weight 1 gives each button half the row.
            buttons.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        layout.addView(buttons);
        setContentView(layout);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes onClick use the extras of the newest notification when the
        // activity is reused.
        setIntent(intent);
    }

    @Override
    public void onClick(View v) {
        // The extra is read at click time rather than in onCreate, so a newer intent from
        // onNewIntent is the one used.
        Intent retryIntent = getIntent().getParcelableExtra("retryIntent");
        if (retryIntent != null) {
            // Only Retry re-broadcasts. Both buttons then cancel the notification whose id comes
            // from the accountId extra, or 0 when it is absent.
            if (v == retry)
                sendBroadcast(retryIntent);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(NewSyncTask.getSyncErrorNotificationId(retryIntent.getLongExtra("accountId", 0)));
        }
        finish();
    }
}
