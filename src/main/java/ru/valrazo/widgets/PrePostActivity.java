/*
 * Trampoline activity that opens a single post of a stream described by its launch intent extras.
 * If app state is not yet initialised, it runs full initialisation on a background task while
 * showing the launcher icon, then continues in checkAccount. checkAccount finishes at once when no
 * accountId extra is given, and stores and reloads the selected account in the background when it
 * differs from the current one. startActivity then passes the position, ordering and stream extras
 * on to the post screen and finishes this activity.
 */
package ru.valrazo.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import ru.melvono.common.task.ModernAsyncTask;
import ru.qualatix.myreader.feeds.FeedsActivity;
import ru.valrazo.Init;
import ru.valrazo.R;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.model.StreamType;

public final class PrePostActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null Init.get() means initialisation already ran, so the account check can run
        // straight away.
        if (Init.get() != null) {
            this.checkAccount();
        } else {
            ValraZo.checkUIThread();

            new ModernAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... params) {
                    Init.initFull();

                    return null;
                }

                @Override
                protected void onPostExecute(final Void aVoid) {
                    super.onPostExecute(aVoid);

                    PrePostActivity.this.checkAccount();
                }
            }.execute();

            // A plain icon is the only content while the background work runs.
            ImageView view = new ImageView(this);
            view.setImageResource(R.drawable.ic_launcher);
            view.setPadding(0, 0, 0, 0);
            this.setContentView(view);
        }
    }

    private void checkAccount() {
        // -1 is the value for a missing extra; with no account the activity finishes without
        // opening anything.
        final long accountId = this.getIntent().getLongExtra("accountId", -1);

        if (accountId != -1) {
            // Only a different account is stored as selected and reloaded through
            // Init.initAccount; afterwards startActivity runs from onPostExecute on the UI thread.
            if (Init.get().account.id != accountId) {
                ValraZo.checkUIThread();

                new ModernAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... params) {
                        ValraZo.getWriteDao().setSelectedAccount(accountId);
                        Init.initAccount();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void aVoid) {
                        super.onPostExecute(aVoid);

                        PrePostActivity.this.startActivity();
                    }
                }.execute();

                ImageView view = new ImageView(this);
                view.setImageResource(R.drawable.ic_launcher);
                view.setPadding(0, 0, 0, 0);
                this.setContentView(view);
            } else {
                this.startActivity();
            }
        } else {
            this.finish();
        }
    }

    private void startActivity() {
        Intent i = this.getIntent();

        Intent postIntent = new Intent(this, FeedsActivity.getPostActivityClass());
        // saveTemporary is always true from here, and pos becomes -1 when the caller gives no
        // position.
        postIntent.putExtra("saveTemporary", true);
        postIntent.putExtra("pos", i.getIntExtra("pos", -1));
        // newToOld and showAll default to true when the caller leaves them out.
        postIntent.putExtra("newToOld", i.getBooleanExtra("newToOld", true));
        postIntent.putExtra("showAll", i.getBooleanExtra("showAll", true));
        // Unlike the list trampoline, the last StreamInfo argument is always true, whatever
        // showAll is; StreamType.valueOf throws on a missing or unknown type extra.
        StreamInfo stream = new StreamInfo(i.getLongExtra("accountId", -1), i.getLongExtra("parentId", -1),
                StreamType.valueOf(i.getStringExtra("type")), true);
        postIntent.putExtra("stream", stream);
        postIntent.putExtra("parentTitle", i.getStringExtra("parentTitle"));

        this.startActivity(postIntent);

        // Finishing keeps the trampoline out of the back stack behind the post.
        this.finish();
    }
}
