/*
 * Defines the database named "data" at version 85 through the DatabaseDescriptor callbacks:
 * onCreate runs the create.sql script, onUpdate walks each version from the old one up to the new
 * one, and dropAll runs drop.sql. Each upgrade step first runs the SQL statements Updates holds
 * for that version, then any Java step tied to it, such as moving post summaries into HTML files.
 * The posts folder is fixed when the single instance is built, and both the upgrade code and
 * getPostFile use the same <id>.html naming inside it.
 */
package ru.valrazo.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import ru.melvono.common.db.DatabaseDescriptor;
import ru.melvono.common.logs.Logs;
import ru.brisarex.FileTools;
import ru.brisarex.StreamTools;
import ru.brisarex.UrlTools;
import ru.valrazo.ValraZo;

public final class DataDescriptor implements DatabaseDescriptor {
    private static volatile DataDescriptor internal;

    /**
     * Set when an upgrade crosses version 75; AsyncTools.checkOldFolder then deletes the old folder.
     */
    public static boolean deleteFolder = false;

    /**
     * Resolved once at construction from StorageTools.getSdHome(), so a later assignment to
     * StorageTools.sdHome does not move this folder.
     */
    private final File postStorage = new File(StorageTools.getSdHome(), "posts");

    private DataDescriptor() {
    }

    @Override
    public int getVersion() {
        // onUpdate applies steps up to this number, and 85 is also the highest version Updates has
        // a script for.
        return 85;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public String getName() {
        return "data";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        executeScript(db, "create", true);
    }

    /**
     * With stopOnError false each failing statement is skipped and the rest still run; with true
     * the failure is rethrown and, like a read error, wrapped in a RuntimeException by the outer
     * catch. Statements already run are not undone, and the stream is closed in every case.
     */
    private void executeScript(SQLiteDatabase db, String name, boolean stopOnError) {
        // Loads a classpath resource under ru/qualatix/myreader/db/scripts/. A statement is a
        // fragment between ';' characters, so a statement in the file cannot contain ';', for
        // example inside a string literal or a trigger body.
        InputStream create = getClass().getClassLoader().getResourceAsStream("ru/qualatix/myreader/db/scripts/" + name + ".sql");
        try {
            String[] execute = StreamTools.readToString(create).split(";");
            for (String s : execute) {
                // Skips blank fragments, such as the whitespace after the last ';' in the file.
                if (s.trim().length() == 0) {
                    continue;
                }

                try {
                    db.execSQL(s);
                } catch (Exception e) {
                    if (stopOnError) {
                        throw e;
                    }
                }
            }
        }catch (Exception e) {
            throw new RuntimeException(e);
        }finally {
            StreamTools.close(create);
        }
    }

    @Override
    public void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) throws IOException {
        Log.w("DataDescriptor", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        // Only an upgrade that crosses 75 sets the flag: 70 to 85 sets it, 75 to 85 does not.
        if (oldVersion < 75 && newVersion >= 75) {
            deleteFolder = true;
        }

        // Steps run in ascending order starting just above oldVersion; for 73 to 85, i goes 74 to
        // 85, and version 75 has neither a script nor a branch, so it does nothing.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            final String[] toExec = Updates.getScript(i);
            if (toExec != null) for (String s : toExec) {
                db.execSQL(s);
            }

            if (i == 29) {
                // Step 29 rewrites every post's google_id to the last path segment of its old
                // value, one row at a time by _id.
                Cursor c = db.query("post", new String[]{"_id", "google_id"}, null, null, null, null, null);
                try {
                    while (c.moveToNext()) {
                        ContentValues v = new ContentValues();
                        String newId = UrlTools.getLastPathSegment(c.getString(1));
                        v.put("google_id", newId);
                        db.update("post", v, "_id = ?", new String[]{String.valueOf(c.getLong(0))});
                    }
                } finally {
                    c.close();
                }
            } else if (i == 30) {
                // Keeps only the highest _id for each (feed_id, google_id) pair, removing
                // duplicates such as those step 29 creates when two old ids end in the same
                // segment.
                db.delete("post", "_id not in (select max(_id) from post group by feed_id, google_id)", null);
            } else if (i == 31) {
                ContentValues v = new ContentValues();
                v.put("last_updated", new Date().getTime());
                db.update("account", v, null, null);
            } else if (i == 51) {
                Cursor query = db.query("post", new String[] {"_id", "summary"}, null, null, null, null, null);
                // Writes each summary to <posts folder>/<_id>.html, which is the same name
                // getPostFile builds, and clears the summary column of each row whose file was
                // written. If one file fails to write, that post keeps its summary.
                File storage = getPostStorage();
                storage.mkdirs();
                ContentValues values = new ContentValues();
                values.put("summary", (String) null);
                try {
                    while (query.moveToNext()) {
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(storage.getAbsolutePath() + "/" + query.getLong(0) + ".html");
                            StreamTools.writeFromString(query.getString(1), out);
                            db.update("post", values, "_id = ?", new String[]{String.valueOf(query.getLong(0))});
                        } catch (Exception e) {

                        }finally {
                            StreamTools.close(out);
                        }
                    }
                } finally {
                    query.close();
                }
            } else if (i == 61) {
                long start = System.currentTimeMillis();
                // Moves the posts folder from internal app storage to the external posts folder,
                // the same path postStorage points to, and logs how long the move took.
                FileTools.moveFolder(new File(ValraZo.getCtx().getFilesDir(), "posts"), new File(StorageTools.getSdHome(), "posts"));
                Logs.d("DataDescriptor", "sb update time=" + (System.currentTimeMillis() - start));
            } else if (i == 67 || i == 70 || i == 71 || i == 72) {
                // Any upgrade whose range includes 67, 70, 71 or 72 throws here after the earlier
                // steps have run; for example 66 to 85 stops at i = 67.
                throw new RuntimeException();
            }
        }
    }

    public File getPostStorage() {
        return postStorage;
    }

    /**
     * Post 42 maps to <posts folder>/42.html, the same name step 51 of onUpdate writes.
     */
    public String getPostFile(long postId) {
        return postStorage.getAbsolutePath() + "/" + postId + ".html";
    }

    @Override
    public void dropAll(SQLiteDatabase db) {
        // stopOnError is false, so a failing statement, such as dropping a table that does not
        // exist, is skipped and the remaining drops still run.
        executeScript(db, "drop", false);
    }

    /**
     * Creates the instance on the first call; synchronized so concurrent first calls share one
     * instance.
     */
    public static synchronized DataDescriptor getInternal() {
        if (internal == null) internal = new DataDescriptor();
        return internal;
    }

    public static DataDescriptor getCurrent() {
        return getInternal();
    }
}
