/*
 * Reads whole streams into a StringContainer, writes text, and copies bytes with progress and
 * cancellation, as FileTools.moveFolder does. None of the methods closes the streams it is given;
 * close is the null-safe way for callers to do so, typically in a finally.
 */
package ru.brisarex;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import ru.brisarex.string.StringContainer;

/**
 * Text is UTF-8 throughout unless a charset is named.
 */
public final class StreamTools {

	public interface ProgressPublisher {
		/**
		 * @param written bytes copied so far in this copy call
		 * @return false to cancel the copy
		 */
		boolean publish(int written);
	}

	/**
	 * Null-safe; an IOException on close is swallowed.
	 */
	public static void close(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			// ignored
		}
	}

	public static String readToString(InputStream in) throws IOException {
		return readToContainer(in).toString();
	}

	public static StringContainer readToContainer(InputStream in) throws IOException {
		return readToContainer(in, "UTF-8");
	}

	public static StringContainer readToContainer(InputStream in, String charset) throws IOException {
		// The reader is never closed, so the caller keeps ownership of in.
		final Reader r = new InputStreamReader(in, charset);
		final StringContainer result = new StringContainer(8192);
		final char[] buf = new char[8192];
		int n;
		// Loops until end of stream; an empty stream gives an empty container.
		while ((n = r.read(buf)) != -1) {
			result.append(buf, n);
		}
		return result;
	}

	public static void write(CharSequence s, OutputStream out) throws IOException {
		// The writer is flushed but not closed, because closing it would also close out.
		final Writer w = new OutputStreamWriter(out, "UTF-8");
		w.append(s);
		w.flush();
	}

	public static void writeFromString(String s, OutputStream out) throws IOException {
		write(s, out);
	}

	/**
	 * Copies until the end of in. p may be null; when it returns false the copy stops with an
	 * InterruptedIOException, so a partial file is never taken as complete.
	 */
	public static void copy(InputStream in, OutputStream out, ProgressPublisher p) throws IOException {
		final byte[] buf = new byte[8192];
		int written = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			written += n;
			// publish gets the running total after every chunk: for a 20000-byte stream and this
			// 8192-byte buffer, typically 8192, 16384, then 20000.
			if (p != null && !p.publish(written)) {
				throw new InterruptedIOException("copy cancelled after " + written + " bytes");
			}
		}
	}
}
