/*
 * Every permission check is allowed; only a System.exit whose call stack passes through
 * ru.valrazo.errors.UncaughtExceptionHandler is refused, so one app crash cannot end the shared
 * test JVM.
 */
package ru.valrazo.host;

import java.security.Permission;

/**
 * The test host is one JVM for every app process: the app's UncaughtExceptionHandler ends its
 * process with System.exit, which here would end the whole run. That one exit is refused (the
 * handler has already stored the report); everything else is allowed. Set by surefire's argLine.
 */
public final class NoExitSecurityManager extends SecurityManager {

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
	}

	@Override
	public void checkExit(int status) {
		// The whole stack of the exiting thread is scanned, so an exit reached through further
		// calls from the handler is still refused; any other caller returns normally and the exit
		// goes ahead.
		for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
			if (e.getClassName().equals("ru.valrazo.errors.UncaughtExceptionHandler")) {
				throw new SecurityException("the app's process exit is not the host's");
			}
		}
	}
}
