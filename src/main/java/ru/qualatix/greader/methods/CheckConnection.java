/*
 * Checks connectivity by dropping any cached edit token and fetching a new one; a failure arrives
 * as the thrown exception.
 */
package ru.qualatix.greader.methods;

import ru.qualatix.greader.GoogleReader;
import ru.qualatix.greader.NetworkRunnable;

/**
 * Fetching a fresh edit token proves both the network and the login.
 */
public final class CheckConnection implements NetworkRunnable<Void> {
    @Override
    public Void execute(GoogleReader r) throws Exception {
        r.clearToken();
        r.getToken();
        return null;
    }
}
