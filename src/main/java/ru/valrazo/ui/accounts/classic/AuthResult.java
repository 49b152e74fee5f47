package ru.valrazo.ui.accounts.classic;

import ru.valrazo.model.Account;

/**
 * Result of a sign-in attempt: either the built account, or the caught exception, or an error
 * message.
 */
public final class AuthResult {
    public final Account account;
    public final Exception exc;
    public final String error;

    public AuthResult(Account account, Exception exc, String error) {
        this.account = account;
        this.exc = exc;
        this.error = error;
    }
}
