/*
 * Recursive filesystem helpers: one deletes a tree depth first; the other moves a tree by renaming
 * each file or, failing that, streaming it through StreamTools.copy, then removes the emptied
 * source directories.
 */
package ru.brisarex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileTools {

	/**
	 * Deletes dir and everything under it. A null or missing dir is a no-op.
	 *
	 * @return true if nothing is left
	 */
	public static boolean deleteDir(File dir) {
		if (dir == null || !dir.exists()) return true;
		// listFiles gives null for a plain file or an unlistable directory, so recursion stops
		// there and delete() is tried directly.
		final File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) deleteDir(f);
		}
		return dir.delete();
	}

	/**
	 * Moves the content of from into to, file by file, and deletes from afterwards. A rename is
	 * tried first; across filesystems it fails and the file is copied and deleted. A missing from
	 * is a no-op.
	 */
	public static void moveFolder(File from, File to) throws IOException {
		if (!from.exists()) return;
		to.mkdirs();
		final File[] files = from.listFiles();
		if (files != null) {
			for (File f : files) {
				final File target = new File(to, f.getName());
				if (f.isDirectory()) {
					moveFolder(f, target);
				} else if (!f.renameTo(target)) {
					// in is opened before the try, so a failed open leaves nothing to close; out
					// may still be null, which StreamTools.close accepts.
					final InputStream in = new FileInputStream(f);
					OutputStream out = null;
					try {
						out = new FileOutputStream(target);
						StreamTools.copy(in, out, null);
					} finally {
						StreamTools.close(in);
						StreamTools.close(out);
					}
					f.delete();
				}
			}
		}
		from.delete();
	}
}
