/*
 * Value key joining an account id with a string item id, so equal item ids from different accounts
 * stay distinct in maps and sets.
 */
package ru.valrazo.model;

public final class FullId {
    public final long accountId;
    public final String googleId;

    public FullId(long accountId, String googleId) {
        this.accountId = accountId;
        this.googleId = googleId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FullId fullId = (FullId) o;

        if (accountId != fullId.accountId) return false;
        // googleId must not be null: both equals and hashCode call methods on it.
        if (!googleId.equals(fullId.googleId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit account id into 32 bits by XORing its high and low halves.
        int result = (int) (accountId ^ (accountId >>> 32));
        result = 31 * result + googleId.hashCode();
        return result;
    }
}
