/*
 * Immutable, serializable record of one account: row id, label, source code, service type, access
 * and refresh tokens, user id and server url, all set once by the constructor and read through
 * public fields.
 */
package ru.valrazo.model;

import java.io.Serializable;

public final class Account implements Serializable {
    public final long id;
    public final String label;
    public final int source;
    public final AccountType accountType;
    public final String accessToken, refreshToken, userId, url;

    public Account(long id, String label, int source, AccountType accountType, String accessToken, String refreshToken,
                   String userId, String url) {
        this.id = id;
        this.source = source;
        this.label = label;
        this.accountType = accountType;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.userId = userId;
        this.url = url;
    }
}
