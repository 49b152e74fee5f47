/*
 * Downloads one URL over HTTP for RealDownloadTask, recording the reported content length so copy
 * progress can be scaled.
 */
package ru.valrazo.sync.newtasks.offline;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import ru.brisarex.DoNotRetryIoException;
import ru.brisarex.HttpTools;

public final class FileToDownload extends DownloadTask {
	/**
	 * Stays -1 until openStream runs, and HttpURLConnection also reports -1 when the length is
	 * unknown.
	 */
	int length = -1;
	private final String url;

	public FileToDownload(long postId, String url, String fileName) {
		super(postId, fileName);
		this.url = url;
	}

	@Override
	public String toString() {
		return url;
	}

	@Override
	public long getSize() {
		return length;
	}

	@Override
	public InputStream openStream(Context ctx) throws IOException {
		final String unescapedUrl = url.replaceAll("&amp;", "&");
		final HttpURLConnection con = HttpTools.get(unescapedUrl, null, null);
		length = con.getContentLength();
		if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return con.getInputStream();
		} else if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			con.disconnect();
			throw new DoNotRetryIoException("status=" + con.getResponseCode());
		} else {
			con.disconnect();
			throw new IOException("status=" + con.getResponseCode());
		}
	}

	@Override
	public void write(OutputStream os) throws IOException {
	}
}
