/*
 * Produces a post's mobilized page for RealDownloadTask: openStream returns null so the worker
 * calls write, which fills post.html from the text cache with the chosen mobilizer.
 */
package ru.valrazo.sync.newtasks.offline;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.valrazo.mobilizers.Mobilizers;
import ru.valrazo.text.processing.TextSourceHelper;

public final class PostToDownload extends DownloadTask {
	private final Mobilizers mobilizer;

	public PostToDownload(long postId, Mobilizers mobilizer) {
		super(postId, "post.html");
		this.mobilizer = mobilizer;
	}

	@Override
	public long getSize() {
		// An unknown size makes RealDownloadTask publish no within-file progress for this entry.
		return -1;
	}

	@Override
	public String toString() {
		return "CachedPost#" + postId;
	}

	@Override
	public InputStream openStream(Context ctx) throws IOException {
		// content is produced by write() instead
		return null;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		TextSourceHelper.writeMobilizedCacheContent(os, postId, mobilizer);
	}
}
