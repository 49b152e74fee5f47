/*
 * Downloads a URL into a file as a ProgressDialogTask. run opens the connection, creating the
 * target's parent directories first, and copies the response body to the file. Any IOException is
 * stored and shown as a toast when onPostExecute runs.
 */
package ru.seldalin.browser;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import ru.seldalin.progress.ProgressDialogTask;

public final class DownloadTask extends ProgressDialogTask implements Serializable {
    private final URL url;
    private final File saveTo;
    /**
     * Stays null on success. It is volatile, so the write made in run is visible if onPostExecute
     * runs on another thread.
     */
    private volatile Exception exception;

    public DownloadTask(URL url, File saveTo) {
        this.url = url;
        this.saveTo = saveTo;
    }

    @Override
    public void onPostExecute(Activity ctx) {
        if (exception != null) {
            Toast.makeText(ctx, "Error: " + exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void run(Activity ctx) {
        FileOutputStream out = null;
        InputStream in = null;
        try {
            final URLConnection con = url.openConnection();
            if (con instanceof HttpURLConnection) {
                ((HttpURLConnection) con).setRequestMethod("GET");
            }
            // The read timeout is 10 s and the connect timeout is 15 s, both in milliseconds.
            con.setReadTimeout(10000);
            con.setConnectTimeout(15000);

            con.connect();

            in = con.getInputStream();
            final byte[] buf = new byte[1000];
            int read;
            int total = 0;

            // Missing parent directories are created before the output stream is opened.
            saveTo.getParentFile().mkdirs();
            out = new FileOutputStream(saveTo);
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                total += read;
            }
            out.flush();
        } catch (IOException e) {
            exception = e;
        } finally {
            if (in != null) {
                try {in.close();} catch (Exception ignore) {}
            }
            if (out != null) {
                try {out.close();} catch (Exception ignore) {}
            }
        }
    }
}
