/*
 * Immutable holder for an access token, a refresh token and an expiry value; toString prints all
 * three fields, including both token strings.
 */
package ru.qualatix.feedly.model;

public class TokenResponse {

    public final String access;
    public final String refresh;
    public final long expiresIn;

    public TokenResponse(String access, String refresh, long expiresIn) {
        this.access = access;
        this.refresh = refresh;
        this.expiresIn = expiresIn;
    }

    @Override
    public String toString() {
        return "TokenResponse{" +
                "access='" + access + '\'' +
                ", refresh='" + refresh + '\'' +
                ", expiresIn=" + expiresIn +
                '}';
    }
}
