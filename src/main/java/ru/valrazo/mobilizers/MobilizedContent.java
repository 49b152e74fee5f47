/*
 * Holds one fetched part: the markup, the base URL for links, the path of the next part or null,
 * and a flag that the service-based mobilizers set to true.
 */
package ru.valrazo.mobilizers;

import ru.brisarex.string.StringContainer;

public class MobilizedContent {
    public final StringContainer content;
    public final String baseUrl;
    public final String nextPageUrl;
    public final boolean headerFooter;

    public MobilizedContent(String baseUrl, StringContainer content, String nextPageUrl, boolean headerFooter) {
        this.baseUrl = baseUrl;
        this.content = content;
        this.nextPageUrl = nextPageUrl;
        this.headerFooter = headerFooter;
    }
}
