/*
 * Handles uncaught exceptions by logging them, writing a heap dump to the app's storage directory
 * when the trace mentions OutOfMemoryError, storing the trace through the exception DAO, pausing
 * 500 ms and exiting the process. On a later run, checkException reads the stored trace back and
 * opens ErrorHandler with it.
 */
package ru.valrazo.errors;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import ru.melvono.common.logs.Logs;
import ru.brisarex.ExceptionTools;
import ru.valrazo.ValraZo;
import ru.valrazo.data.StorageTools;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Does nothing when the DAO returns null, meaning no trace is stored.
     */
    public static void checkException(Context ctx) {
        String error = ValraZo.getExceptionDao().getException();
        if (error != null) {
            Intent i = new Intent(ctx, ErrorHandler.class);
            i.putExtra("stacktrace", error);
            ctx.startActivity(i);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        if (Logs.enabled) {
            Logs.d(null,"Uncaught exception", e);
        } else {
            Log.e(Logs.TAG, "Uncaught exception", e);
        }
        String stacktrace = ExceptionTools.getStacktrace(e);
        try {
            if (stacktrace.contains("OutOfMemoryError")) {
                File dir = StorageTools.getSdHome();
                // Creates the directory first so the dump has a place to be written.
                dir.mkdirs();
                String fname = dir.getAbsolutePath() + "/dump.hprof";
                File dump = new File(fname);
                if (dump.exists()) {
                    // Removes any older dump so the file on disk comes only from this crash.
                    dump.delete();
                }
                Debug.dumpHprofData(fname);
            }
        } catch (IOException e1) {
        }

        Logs.d(null, "saveing error");
        // Runs after the dump, so the stored trace is saved even when dumping fails with an
        // IOException.
        ValraZo.getExceptionDao().reportException(stacktrace);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
        }

        // Exits with status 0 after the pause instead of returning to the default handling.
        System.exit(0);
    }
}
