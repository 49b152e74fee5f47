/*
 * Shares the device log from an activity: logcat output is read in full into a string through
 * StreamTools and handed to a send chooser.
 */
package ru.melvono.common;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;

import ru.brisarex.StreamTools;

public final class LogTools {

    /**
     * Sends the app's recent log (the last 1000 logcat lines, small enough for an intent extra)
     * as the text of an ACTION_SEND chooser. Runs logcat synchronously.
     *
     * @param subjectRes string id of the message subject
     * @param chooserRes string id of the chooser title
     */
    public static void sendLogs(Activity activity, int subjectRes, int chooserRes) throws IOException {
        // -d dumps and exits rather than streaming, so readToString reaches end of stream; -v time
        // adds timestamps.
        final Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "-t", "1000"});
        final String log;
        try {
            log = StreamTools.readToString(p.getInputStream());
        } finally {
            // destroy runs even if reading fails, so the logcat process is not left running.
            p.destroy();
        }
        final Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(subjectRes))
                .putExtra(Intent.EXTRA_TEXT, log);
        activity.startActivity(Intent.createChooser(send, activity.getString(chooserRes)));
    }
}
