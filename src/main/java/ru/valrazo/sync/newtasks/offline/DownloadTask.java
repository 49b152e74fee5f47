/*
 * Describes one file to save into a post's folder: either openStream returns data to copy, or it
 * returns null and write fills the file; getSize returns -1 when the size is unknown.
 */
package ru.valrazo.sync.newtasks.offline;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DownloadTask {
	public final long postId;
	public final String fileName;

	DownloadTask(long postId, String fileName) {
		this.postId = postId;
		this.fileName = fileName;
	}

	@Override
	public String toString() {
		return fileName;
	}

	public abstract long getSize();

	public abstract InputStream openStream(Context ctx) throws IOException;

	public abstract void write(OutputStream out) throws IOException;
}
