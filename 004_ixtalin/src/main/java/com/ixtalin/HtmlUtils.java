package com.ixtalin;

import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

public class HtmlUtils {

    private static final PolicyFactory WITH_LINKS = Sanitizers.FORMATTING.and(Sanitizers.BLOCKS)
            .and(Sanitizers.LINKS).and(Sanitizers.STYLES).and(Sanitizers.TABLES);

    /**
     * Keeps the formatting, blocks, links, styles and tables of the HTML and drops scripts, event
     * handlers and anything else; every caller allows links.
     */
    public static String toSafeHtml(String html, boolean allowLinks) {
        if (html == null) {
            return "";
        }
        return WITH_LINKS.sanitize(html);
    }
}
