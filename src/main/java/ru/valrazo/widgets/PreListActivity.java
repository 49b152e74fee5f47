/*
 * Trampoline activity that opens the article list for a stream described by its launch intent
 * extras. If app state is not yet initialised, it runs full initialisation on a background task
 * while showing the launcher icon, then continues in checkAccount. checkAccount finishes at once
 * when no accountId extra is given, and switches the selected account in the background when it
 * differs from the current one. startActivity then builds the list intent from the same extras,
 * launches it and finishes this activity.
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

public final class PreListActivity extends Activity {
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

                    PreListActivity.this.checkAccount();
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
        // -1 is the value for a missing extra; without an account there is nothing to open, so the
        // activity just finishes.
        final long accountId = this.getIntent().getLongExtra("accountId", -1);

        if (accountId != -1) {
            // Only when the requested account differs from the current one is it stored as
            // selected and Init.initAccount reloaded; startActivity then runs from onPostExecute
            // on the UI thread.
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

                        PreListActivity.this.startActivity();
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

        Intent listIntent = new Intent(this, FeedsActivity.getListActivityClass());
        // When the extras are absent the list opens newest first with all items shown.
        listIntent.putExtra("newToOld", i.getBooleanExtra("newToOld", true));

        boolean showAll = i.getBooleanExtra("showAll", true);
        listIntent.putExtra("showAll", showAll);
        // The last StreamInfo argument is the inverse of showAll; StreamType.valueOf throws if the
        // type extra is missing or is not a constant name.
        StreamInfo stream = new StreamInfo(i.getLongExtra("accountId", -1), i.getLongExtra("parentId", -1),
                StreamType.valueOf(i.getStringExtra("type")), !showAll);
        listIntent.putExtra("stream", stream);
        listIntent.putExtra("parentTitle", i.getStringExtra("parentTitle"));

        this.startActivity(listIntent);

        // Finishing keeps the trampoline out of the back stack behind the list.
        this.finish();
    }
}
