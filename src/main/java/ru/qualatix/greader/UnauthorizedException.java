/*
 * IOException for rejected requests; its message starts with "HTTP Error 401: " even for 400 or
 * 403 responses.
 */
package ru.qualatix.greader;

import android.content.Intent;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class UnauthorizedException extends IOException {

    public static boolean regeneratingToken;
    public final static Set<Intent> retryIntents = new HashSet<Intent>();

    public UnauthorizedException(String errorHtml) {
        super("HTTP Error 401: " + errorHtml);
    }
}
