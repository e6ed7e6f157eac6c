/*
 * Converts an XHTML description into wiki markup, creating a new DefaultWysiwygConverter on every
 * call.
 */
package com.ixtalin.wiki;

import com.atlassian.renderer.wysiwyg.converter.DefaultWysiwygConverter;

public class WikiParser {
    public static String parseDescription(String desc) {
        DefaultWysiwygConverter converter = new DefaultWysiwygConverter();
        return converter.convertXHtmlToWikiMarkup(desc);
    }
}
