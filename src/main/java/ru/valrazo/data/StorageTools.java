/*
 * Helpers for app storage on external storage: a fixed home folder, paths under it, and file names
 * for cached URLs built from a lowercase MD5 hex of the URL plus a cleaned tail of its file name.
 * checkVacuumNeeded separately runs a database vacuum in the background at most once per three
 * days, recording the time in the default shared preferences.
 */
package ru.valrazo.data;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.melvono.common.task.ModernAsyncTask;
import ru.brisarex.UrlTools;
import ru.valrazo.ValraZo;

public final class StorageTools {

    public static File sdHome = new File(Environment.getExternalStorageDirectory(), "Android/data/ru.valrazo.beta");

    /**
     * Computed once at class load; assigning sdHome later does not change it.
     */
    public static String sdHomePath = sdHome.getAbsolutePath();

    public static void checkVacuumNeeded() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx());
        final long now = System.currentTimeMillis();
        // With no stored value the default is ten days ago, so the first check always vacuums;
        // after that a vacuum runs once the last one is over three days old.
        long lastVacuum = sp.getLong("last_vacuum", now - 10 * 1000 * 60 * 60 * 24);
        if (lastVacuum < now - 3 * 1000 * 60 * 60 * 24) {
            ValraZo.checkUIThread();
            new ModernAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        ValraZo.getWriteDao().vacuum();
                    } catch (Exception e) {

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    SharedPreferences.Editor edit = sp.edit();
                    // The time is stored even if the vacuum threw, since that exception is
                    // swallowed, so the next attempt waits another three days.
                    edit.putLong("last_vacuum", now);
                    edit.commit();
                }
            }.execute();
        }
    }

    public static File getSdHome() {
        return sdHome;
    }

    public static String getPostSdFolder(long postId) {
        return sdHomePath + "/" + postId;
    }

    /**
     * Two lowercase hex digits per byte, high nibble first: byte 0xA7 gives (0xA7 >>> 4) & 0x0F =
     * 10, written 'a', then 0xA7 & 0x0F = 7, written '7'; the mask drops sign-extended bits and
     * the do-while runs exactly twice per byte.
     */
    public static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("MD5");
        byte[] md5hash;
        // ISO-8859-1 maps each char to one byte, so text.length() equals the byte count.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        md5hash = md.digest();
        return convertToHex(md5hash);
    }

    /**
     * Example: a URL whose file part is /a/b/img.png?x=1 gives img.png, the text after the last
     * '/' cut at the first '?' or '&', then the listed characters are replaced by '_' and an empty
     * result becomes "empty".
     */
    public static String getFileName(URL url) {
        String fileName = url.getFile();
        int index = fileName.lastIndexOf("/");
        if (index >= 0)
            fileName = fileName.substring(index + 1);
        int idx1 = fileName.indexOf("?");
        int idx2 = fileName.indexOf("&");
        if (idx1 == -1)
            idx1 = Integer.MAX_VALUE;
        if (idx2 == -1)
            idx2 = Integer.MAX_VALUE;
        int end = Math.min(idx1, idx2);
        if (end != Integer.MAX_VALUE) {
            fileName = fileName.substring(0, end);
        }
        String s = fileName.replaceAll("[\\*\\\\%:|\"<>'+;]", "_");
        if (s == null || s.length() == 0) {
            s = "empty";
        }
        return s;
    }

    public static String last(String test, int num) {
        return test.length() > num ? test.substring(test.length() - num) : test;
    }

    /**
     * Paths starting with '/' skip the version switch. Version 1 gives the bare hex hash, 2
     * appends '_' and the full cleaned file name, and 3, -1 and -2 append only its last 50
     * characters; 0, any other version and any failure, such as a string new URL rejects, give
     * null.
     */
    public static String getFileName(String url, int ver) throws NoSuchAlgorithmException, UnsupportedEncodingException, MalformedURLException {
        if (url.startsWith("/")) {
            return UrlTools.getLastPathSegment(url);
        }
        switch (ver) {
            case 0:
                return null;
            case 1:
                try {
                    return MD5(url);
                } catch (Exception e) {
                    return null;
                }
            case 3:
            case -1:
            case -2:
                try {
                    return MD5(url) + "_" + last(getFileName(new URL(url)), 50);
                } catch (Exception e) {
                    return null;
                }
            case 2:
                try {
                    return MD5(url) + "_" + getFileName(new URL(url));
                } catch (Exception e) {
                    return null;
                }
            default:
                return null;
        }
    }
}
