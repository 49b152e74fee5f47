/*
 * Supported sync services, each with a display label returned by toString, a host and an addon
 * string, either of which may be null. ENABLED lists the offered subset, which leaves GOOGLE out.
 */
package ru.valrazo.model;

import java.util.Arrays;
import java.util.List;

public enum AccountType {
    GOOGLE("Google Reader", "www.google.com", "@gmail.com"),
    FEEDLY("Feedly", "cloud.feedly.com", null),
    BAZQUX("BazQux", "bazqux.com", "@bazqux.com"),
    TT_RSS("Tiny Tiny RSS", null, "@tt-rss");

    private final String label;

    /**
     * Arrays.asList gives a fixed-size list, so add or remove on ENABLED throws.
     */
    public final static List<AccountType> ENABLED = Arrays.asList(FEEDLY, BAZQUX, TT_RSS);
    private final String host, addon;

    AccountType(String label, String host, String addon) {
        this.label = label;
        this.host = host;
        this.addon = addon;
    }

    @Override
    public String toString() {
        return label;
    }

    public String getHost() {
        return host;
    }

    public String getAddon() {
        return addon;
    }
}
