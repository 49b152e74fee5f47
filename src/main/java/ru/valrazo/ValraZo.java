/*
 * Application object holding the process-wide state other classes reach statically: the context,
 * UI thread and main handler, the settings snapshot, and the database with its DAOs, created on
 * first use. onCreate records the UI thread and listens for token changes to rebuild Init. It then
 * brings up settings, sync, mode handling, locale, plugins and the status cache in that order.
 * onTerminate closes the database and clears the cached DAOs.
 */
package ru.valrazo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.util.Locale;

import ru.melvono.common.UiTools;
import ru.melvono.common.db.SQLiteHelper;
import ru.melvono.common.logs.Logs;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.data.DataDescriptor;
import ru.valrazo.data.ExceptionDescriptor;
import ru.valrazo.data.dao.ExceptionDao;
import ru.valrazo.data.dao.NewSyncDao;
import ru.valrazo.data.dao.ReadDao;
import ru.valrazo.data.dao.WriteDao;
import ru.valrazo.errors.UncaughtExceptionHandler;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.plugins.Plugins;
import ru.valrazo.sync.Sync;
import ru.valrazo.ui.preferences.PreferencesActivity;

public final class ValraZo extends Application {

    public static Settings getSettings() {
        return settings;
    }


    public static Context getCtx() {
        return ctx;
    }

    public static volatile SQLiteDatabase db;
    private static Settings settings;
    private static ReadDao readDao;
    private static WriteDao writeDao;
    private static NewSyncDao newSyncDao;
    private static volatile ExceptionDao exceptionDao;
    private static Context ctx;

    public static Handler handler;
    public static Thread uiThread;


    /**
     * Synchronized so concurrent first callers open only one database; the schema comes from
     * DataDescriptor.getCurrent.
     */
    public static synchronized SQLiteDatabase getDb() {
        if (db == null) {
            Logs.d(null, "creating database");
            db = SQLiteHelper.newSQLiteDatabase(ctx, DataDescriptor.getCurrent());
        }
        return db;
    }

    /**
     * Built over the context with its own descriptor rather than over getDb.
     */
    public static synchronized ExceptionDao getExceptionDao() {
        if (exceptionDao == null) {
            exceptionDao = new ExceptionDao(ctx, ExceptionDescriptor.getInstance());
        }
        return exceptionDao;
    }

    /**
     * Created on first use over getDb's database; onTerminate clears it so the next call builds a
     * new one.
     */
    public static ReadDao getReadDao() {
        if (readDao == null) {
            readDao = new ReadDao(getDb());
        }
        return readDao;
    }

    public static NewSyncDao getNewSyncDao() {
        if (newSyncDao == null) {
            newSyncDao = new NewSyncDao(getDb(), DataDescriptor.getCurrent());
        }
        return newSyncDao;
    }

    public static WriteDao getWriteDao() {
        if (writeDao == null) {
            writeDao = new WriteDao(getDb(), DataDescriptor.getCurrent());
        }
        return writeDao;
    }

    /**
     * uiThread is set in onCreate, so before that every call throws.
     */
    public static void checkUIThread() {
        if (uiThread != Thread.currentThread()) {
            throw new RuntimeException("Called from wrong thread");
        }
    }

    /**
     * The host may build the manifest's receivers (the widget provider reads getCtx in its
     * constructor) before onCreate runs.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ctx = base;
    }

    @Override
    public void onCreate() {
        // Captured first: new Handler() binds to the current thread's looper, so handler posts to
        // the main thread.
        uiThread = Thread.currentThread();
        handler = new Handler();
        // Replaces the base context stored by attachBaseContext with the application context.
        ctx = getApplicationContext();
        super.onCreate();

        registerReceiver(tokenChangeReceiver, new IntentFilter(Intents.tokenChangeIntent.getAction()));

        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());

        // initSettings reads preferences through ctx, so it must follow the assignment above; the
        // later steps run with settings already loaded.
        initSettings();
        Sync.init();
        ModeManager.init();
        PreferencesActivity.updateLocale(getBaseContext());
        Plugins.discover();
        AsyncTools.restoreStatusCache();
    }

    public static void initSettings() {
        // Can be called again to reload: it builds a new snapshot, reloads the static values, then
        // broadcasts modeChangeIntent.
        settings = new Settings(ctx);
        Settings.init();
        ctx.sendBroadcast(Intents.modeChangeIntent);
    }

    private final BroadcastReceiver tokenChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds Init so the selected account is read again from the database.
            Init.initAccount();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before ICS, a locale chosen in preferences is written into each new configuration and
        // made the JVM default.
        if (!UiTools.IS_ICS && PreferencesActivity.locale != null) {
            newConfig.locale = PreferencesActivity.locale;
            Locale.setDefault(PreferencesActivity.locale);
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only on emulated processes, never on real devices. The
        // process may live on there, so the next getDb opens the database again.
        if (db != null) {
            db.close();
        }
        db = null;
        // Cleared so the DAO getters rebuild over the database getDb opens next.
        readDao = null;
        writeDao = null;
        newSyncDao = null;
        unregisterReceiver(tokenChangeReceiver);
        super.onTerminate();
    }

}
