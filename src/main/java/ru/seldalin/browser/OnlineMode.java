/*
 * Three constants, ONLINE, WIFI and OFFLINE, with no behaviour of their own.
 */
package ru.seldalin.browser;

public enum OnlineMode {
    ONLINE,
    WIFI,
    OFFLINE,
}
