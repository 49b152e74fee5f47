/*
 * Renders a throwable's full trace as text and walks a cause chain to decide whether a failure is
 * worth retrying; both methods are static and keep no state.
 */
package ru.brisarex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public final class ExceptionTools {

	/**
	 * The full printStackTrace text, causes included.
	 */
	public static String getStacktrace(Throwable e) {
		final StringWriter w = new StringWriter();
		final PrintWriter pw = new PrintWriter(w);
		e.printStackTrace(pw);
		pw.flush();
		return w.toString();
	}

	/**
	 * True when e or one of its causes is a failure another attempt may cure: RetryException, a
	 * socket, host, timeout, SSL or EOF failure, or a plain IOException. Subclasses such as
	 * DoNotRetryIoException, FileNotFoundException (HTTP 404) and UnauthorizedException are not.
	 */
	public static boolean isNetworkError(Throwable e) {
		// The first link in the chain that decides wins, so a DoNotRetryIoException nested under a
		// RetryException still gives true.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof DoNotRetryIoException) return false;
			// The exact-class test admits a plain IOException but none of its subclasses, which is
			// how the excluded subclasses fall through to false.
			if (t instanceof RetryException || t instanceof SocketException || t instanceof UnknownHostException
					|| t instanceof InterruptedIOException || t instanceof SSLException || t instanceof EOFException
					|| t.getClass() == IOException.class) return true;
		}
		return false;
	}
}
