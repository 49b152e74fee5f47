/*
 * Base for the main screens: on creation it discovers plugins, runs the new-install check and the
 * sync and old-folder checks for the current account, and each resume re-checks the theme, clears
 * the sync-success notification and resets the new-posts counter. An intent carrying a different
 * account switches to it on a background task and restarts the activity. A stop that is not part
 * of a state save stores temporary data and cleans the thumbnail disk cache.
 */
package ru.valrazo.ui;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import ru.melvono.common.logs.Logs;
import ru.melvono.common.task.ModernAsyncTask;
import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.model.Account;
import ru.valrazo.plugins.Plugins;
import ru.valrazo.sync.newtasks.FullSyncTask;
import ru.valrazo.sync.newtasks.NewSyncTask;
import ru.valrazo.ui.about.NewInstallActivity;
import ru.valrazo.ui.posts.ThumbnailListHandler;

public abstract class MainActivity extends AppActivity {
    protected MainActivity(boolean watchSync, boolean customTitle) {
        super(watchSync, customTitle);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents with an account extra are handled, and picking the account that is already
        // active does nothing.
        if (intent == null ||
            intent.getExtras() == null ||
                !intent.getExtras().containsKey("account")) {
            return;
        }
        final Account newAccount = (Account) intent.getExtras().getSerializable("account");

        if (Init.get().account.id == newAccount.id) {
            return;
        }
        ValraZo.checkUIThread();

        // Stores the selected account and re-initializes Init off the UI thread; afterwards the
        // activity restarts as the same concrete class if an account is now set, and just finishes
        // otherwise.
        class SwitchAccountTask extends ModernAsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... params) {
                ValraZo.getWriteDao().setSelectedAccount(newAccount.id);
                Init.initAccount();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (Init.get().account != null) {
                    MainActivity.this.finish();
                    MainActivity.this.startActivity(new Intent(MainActivity.this, MainActivity.this.getClass()));
                } else {
                    MainActivity.this.finish();
                }
            }
        }
        new SwitchAccountTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
        cancelNotification();
        FullSyncTask.newPostsCount = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resets the unmounted flag before AppActivity.onCreate, so the storage notice can be
        // shown again.
        UnmountedActivity.setClosed(false);
        super.onCreate(savedInstanceState);

        Plugins.discover();
        NewInstallActivity.checkInstall(this);
        AsyncTools.checkSyncNeeded(Init.get().account.id);

        AsyncTools.checkOldFolder();
    }

    /**
     * Exceptions are swallowed so a failing notification lookup cannot break onResume.
     */
    private void cancelNotification() {
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(
                    NewSyncTask.getSyncSuccessNotificationId(Init.get().account.id));
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (Logs.enabled) Logs.d("AppActivity", "onStop() savingState = " + savingState);

        // Skipped when savingState is true, so a stop that follows onSaveInstanceState leaves
        // temporary data and the thumbnail cache alone.
        if (!savingState) {
            AsyncTools.saveTemporary(Init.get().account);
            ThumbnailListHandler.cleanupDiskCache();
        }
    }
}
