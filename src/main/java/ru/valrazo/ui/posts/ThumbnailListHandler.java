/*
 * Produces square thumbnails for list rows through the async list loader. loadFromCache decodes
 * the disk copy. loadInBackground reads a local file or downloads the url, downsamples it and
 * centre-crops it to sizePx. saveToDiskCache writes the result as JPEG and flags the post's
 * thumbnail as cached. The view setters blank the image while it loads, show the bitmap when it is
 * done, and hide the view when there is no value. Cache files are named by the url's MD5 hash and
 * removed by cleanupDiskCache once they are old.
 */
package ru.valrazo.ui.posts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ru.brisarex.HttpTools;
import ru.brisarex.StreamTools;
import ru.melvono.common.asyncloader.AsyncListHandler;
import ru.melvono.common.logs.Logs;
import ru.valrazo.ValraZo;
import ru.valrazo.data.StorageTools;

/**
 * Square post thumbnails of sizePx, cached on disk under thumbs/ by the MD5 of the url. A url
 * starting with '/' is a local file of the post folder.
 */
public final class ThumbnailListHandler implements AsyncListHandler<Bitmap, String, ImageView> {

    /** Thumbnails not written for this long are deleted by cleanupDiskCache. */
    private static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;

    private final int sizePx;

    public ThumbnailListHandler(int sizePx) {
        this.sizePx = sizePx;
    }

    private static File getDir() {
        return new File(StorageTools.getSdHome(), "thumbs");
    }

    private static File getFile(String url) throws Exception {
        // MD5 can throw, hence the throws clause; every caller turns that into a miss or a logged
        // failure.
        return new File(getDir(), StorageTools.MD5(url));
    }

    /**
     * Called on the UI thread, so the folder is trimmed on a new thread.
     */
    public static void cleanupDiskCache() {
        new Thread() {
            @Override
            public void run() {
                final File[] files = getDir().listFiles();
                if (files != null) {
                    // A file last written before now minus seven days is deleted. A file whose
                    // time cannot be read reports 0 and so also counts as old.
                    final long border = System.currentTimeMillis() - MAX_AGE;
                    for (File f : files)
                        if (f.lastModified() < border)
                            f.delete();
                }
            }
        }.start();
    }

    @Override
    public Bitmap loadFromCache(String url, long p) {
        try {
            final File f = getFile(url);
            // decodeFile yields null for an unreadable file, so a damaged cache entry behaves like
            // a miss.
            return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Bitmap loadInBackground(String url) {
        if (url == null)
            return null;
        InputStream in = null;
        try {
            in = url.startsWith("/") ? new FileInputStream(url) : HttpTools.get(url, null, null).getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            final byte[] data = out.toByteArray();

            // Bounds first, then a power-of-two sample that keeps both sides at least sizePx.
            final BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            int sample = 1;
            // Example: a 1000x800 image with sizePx 100 passes at 500x400, 250x200 and 125x100, so
            // sample reaches 8 and decodes to 125x100. If the bounds could not be read, outWidth
            // is -1 and sample stays 1.
            while (o.outWidth / (sample * 2) >= sizePx && o.outHeight / (sample * 2) >= sizePx)
                sample *= 2;
            o.inJustDecodeBounds = false;
            o.inSampleSize = sample;
            final Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
            return b == null ? null
                    : ThumbnailUtils.extractThumbnail(b, sizePx, sizePx, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } catch (Throwable e) {
            if (Logs.enabled) Logs.d("Thumbs", "loadInBackground " + url, e);
            return null;
        } finally {
            StreamTools.close(in);
        }
    }

    @Override
    public void saveToDiskCache(String url, Bitmap value, long postId) {
        OutputStream out = null;
        try {
            final File f = getFile(url);
            // Creates the thumbs folder on the first save.
            f.getParentFile().mkdirs();
            out = new FileOutputStream(f);
            value.compress(Bitmap.CompressFormat.JPEG, 85, out);
            // The post is flagged only if compress returned without throwing.
            ValraZo.getWriteDao().setThumbnailCached(postId);
        } catch (Exception e) {
            if (Logs.enabled) Logs.d("Thumbs", "saveToDiskCache " + url, e);
        } finally {
            StreamTools.close(out);
        }
    }

    @Override
    public void setLoading(ImageView v, long p) {
        // Clears the bitmap a reused row still shows from its previous item.
        v.setImageBitmap(null);
        v.setVisibility(View.VISIBLE);
    }

    @Override
    public void setLoadedValue(ImageView v, Bitmap value, long p) {
        v.setImageBitmap(value);
        v.setVisibility(View.VISIBLE);
    }

    @Override
    public void setNoValue(ImageView v, long p) {
        v.setVisibility(View.GONE);
    }
}
