/*
 * Shows a crash report screen for a stack trace passed in the "stacktrace" extra, which
 * UncaughtExceptionHandler.checkException supplies when it opens this activity. On open, the
 * screen clears the sync error notification for the account in the extras. It offers a checkbox to
 * attach the heap dump only when a dump file exists and the trace mentions OutOfMemoryError. Send
 * hands a SaveTask to the progress dialog and closes the screen. When the task finishes, it builds
 * an email with device details and the trace, and opens an app chooser.
 */
package ru.valrazo.errors;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import ru.seldalin.progress.ProgressDialog;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.async.SavePreferencesTask;
import ru.valrazo.data.StorageTools;
import ru.valrazo.sync.newtasks.NewSyncTask;
import ru.valrazo.ui.about.AboutActivity;

public class ErrorHandler extends Activity implements View.OnClickListener {
    private Button cancelBtn;
    private CheckBox cb;
    private Button sendBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error);

        Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();

        try {
            NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A missing accountId falls back to 0, and any failure here is swallowed so the screen
            // still opens.
            notificationMgr.cancel(NewSyncTask.getSyncErrorNotificationId(bundle.getLong("accountId", 0)));
        } catch (Exception e) {
        }


        TextView text = (TextView) findViewById(R.id.text);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        cb = (CheckBox) findViewById(R.id.cb);
        TextView info = (TextView) findViewById(R.id.info);
        sendBtn = (Button) findViewById(R.id.send_btn);

        cancelBtn.setOnClickListener(this);

        String stacktrace = bundle.getString("stacktrace");
        text.setText(stacktrace);

        // The same file name is used by the crash handler when it writes the heap dump.
        File dump = new File(StorageTools.getSdHome(), "dump.hprof");
        if (dump.exists() && stacktrace.contains("OutOfMemoryError")) {
            // Uses integer division, so a 2,500,000-byte dump shows as 2500 kBytes.
            info.setText("WARNING! " + dump.length() / 1000 + " kBytes");
        } else {
            // Hiding both views makes the later visibility check in onClick turn off attaching for
            // any crash without a dump or without OutOfMemoryError.
            info.setVisibility(View.GONE);
            cb.setVisibility(View.GONE);
        }

        sendBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View source) {
        if (source == cancelBtn) {
            finish();
        } else if (source == sendBtn) {
            File dump = new File(StorageTools.getSdHome(), "dump.hprof");
            // Attaching needs all three at click time: the checkbox is visible, it is checked, and
            // the file still exists. The screen finishes right away, and the task finishes on its
            // own.
            ProgressDialog.showProgressDialog(this, new SaveTask(null, (cb.getVisibility() != View.GONE) && cb.isChecked() && dump.exists(), getIntent().getStringExtra("stacktrace")));
            finish();
        }
    }

    /**
     * Runs the parent's preferences task with a null path, then turns its completion into the
     * crash email.
     */
    private static class SaveTask extends SavePreferencesTask {
        private final boolean dump;
        private final String stacktrace;

        public SaveTask(String filePath, boolean dump, String stacktrace) {
            super(filePath);
            this.dump = dump;
            this.stacktrace = stacktrace;
        }

        @Override
        public void onPostExecute(Activity ctx) {
            super.onPostExecute(ctx);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            // The body lists the SDK level, then device and model, then a blank line and the stack
            // trace. The message/rfc822 type limits the chooser to mail-style handlers.
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash@mail.example"})
                    .putExtra(Intent.EXTRA_SUBJECT, "ValraZo crash. v. " + AboutActivity.getVersionName(ValraZo.getCtx()))
                    .putExtra(Intent.EXTRA_TEXT, "Build.VERSION.SDK = " + Build.VERSION.SDK + "\n" + "Build.DEVICE & MODEL = " + Build.DEVICE + " " + Build.MODEL +
                            "\n\n" + stacktrace + "\n\n" + b.toString())
                    .setType("message/rfc822");

            File dump = new File(StorageTools.getSdHome(), "dump.hprof");
            if (this.dump) {
                // Passes the dump as a file: URI built from its absolute path.
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + dump.getAbsolutePath()));
            }

            try {
                Intent i = Intent.createChooser(sendIntent, ValraZo.getCtx().getString(R.string.error_email_title));
                // NEW_TASK is needed because the chooser is started from a non-Activity context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ValraZo.getCtx().startActivity(i);
            } catch (ActivityNotFoundException ex) {
                // Reached when no installed app can handle the send intent.
                Toast.makeText(ValraZo.getCtx(), R.string.error_email_client_not_configured, Toast.LENGTH_LONG).show();
            }
        }
    }
}
