/*
 * Loads one part of a page. prev is null for the first part.
 */
package ru.valrazo.mobilizers;

import java.io.IOException;

public interface Mobilizer {
    public MobilizedContent loadPart(String url, MobilizedContent prev) throws IOException;
}
