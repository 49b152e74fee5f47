package ru.valrazo.sync;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * Names one sync job of an account. accountId, type and parameters are its identity; extras only
 * carry what a retry needs, so they take no part in equality. A null map equals an empty one.
 */
public final class SyncItem implements Serializable {
    public final long accountId;
    public final Sync type;
    public final Map<String, Object> parameters, extras;

    public SyncItem(long accountId, Sync type) {
        this(accountId, type, null, null);
    }

    public SyncItem(long accountId, Sync type, Map<String, Object> parameters, Map<String, Object> extras) {
        this.accountId = accountId;
        this.type = type;
        this.parameters = parameters;
        this.extras = extras;
    }

    private Map<String, Object> params() {
        return parameters != null ? parameters : Collections.<String, Object>emptyMap();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SyncItem)) return false;
        SyncItem other = (SyncItem) o;
        return accountId == other.accountId && type == other.type && params().equals(other.params());
    }

    @Override
    public int hashCode() {
        return 31 * (31 * (int) (accountId ^ (accountId >>> 32)) + type.hashCode()) + params().hashCode();
    }

    @Override
    public String toString() {
        return type + "#" + accountId + params() + (extras != null ? " extras=" + extras : "");
    }
}
