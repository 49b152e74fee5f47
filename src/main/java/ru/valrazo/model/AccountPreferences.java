/*
 * Immutable holder of per-account sync and download settings: unread fetch and age limits,
 * auto-sync interval with its network and charging conditions, switches for loading content,
 * images and media, and the mobilizer choice. Instances carry values only; no method reads or
 * checks them here.
 */
package ru.valrazo.model;

import ru.valrazo.mobilizers.Mobilizers;

public final class AccountPreferences {
    public final int maxUnreadFetch;
    public final int maxReadAge;
    public final boolean loadContentStarred;
    public final boolean loadContent;
    public final Mobilizers mobilizer;
    public final boolean autoSync;
    public final int autoSyncTime;
    public final boolean autoSyncWifiOnly;
    public final boolean autoSyncWifiConnected;
    public final boolean autoSyncChargeConnected;
    public final boolean autoSyncChargeOnly;
    public final boolean loadImages;
    public final boolean loadContentWifiOnly;
    public final boolean loadContentUnread;
    public final boolean loadAudio;
    public final boolean loadVideo;
    public final boolean doNotSyncTooOften;
    public final int minSyncTime;
    public final boolean syncAtStartup;
    public final int maxFavouritesAge;

    /**
     * Parameters come in a different order from the fields: loadVideo precedes loadAudio and
     * maxUnreadFetch comes last. Many neighbouring parameters share type boolean or int, so a
     * swapped argument still compiles, and callers must follow this signature exactly.
     */
    public AccountPreferences(boolean autoSync, int autoSyncTime, boolean autoSyncWifiOnly, boolean autoSyncWifiConnected,
                              boolean loadImages, boolean loadContentWifiOnly, boolean loadContentUnread, boolean loadContentStarred,
                              boolean doNotSyncTooOften, int minSyncTime, boolean syncAtStartup, boolean loadContent, boolean loadVideo,
                              boolean loadAudio, Mobilizers mobilizer, int maxReadAge, int maxFavouritesAge,
                              boolean autoSyncChargeConnected, boolean autoSyncChargeOnly, int maxUnreadFetch) {
        // Each parameter is stored unchanged with no range checks, so zero or negative counts and
        // times pass through as given.
        this.maxUnreadFetch = maxUnreadFetch;
        this.maxReadAge = maxReadAge;
        this.loadContentStarred = loadContentStarred;
        this.autoSync = autoSync;
        this.autoSyncTime = autoSyncTime;
        this.autoSyncWifiOnly = autoSyncWifiOnly;
        this.autoSyncWifiConnected = autoSyncWifiConnected;
        this.loadImages = loadImages;
        this.loadContentWifiOnly = loadContentWifiOnly;
        this.loadContentUnread = loadContentUnread;
        this.loadContent = loadContent;
        this.loadAudio = loadAudio;
        this.loadVideo = loadVideo;
        this.doNotSyncTooOften = doNotSyncTooOften;
        this.minSyncTime = minSyncTime;
        this.syncAtStartup = syncAtStartup;
        this.mobilizer = mobilizer;
        this.maxFavouritesAge = maxFavouritesAge;
        this.autoSyncChargeConnected = autoSyncChargeConnected;
        this.autoSyncChargeOnly = autoSyncChargeOnly;
    }
}
