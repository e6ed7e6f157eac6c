package com.atlassian.renderer.wysiwyg.converter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Stand-in for Atlassian's XHTML-to-wiki-markup converter (not served by any registry we reach).
 * Converts paragraphs, bold, italic, links, lists, headings and line breaks, parsing with jsoup.
 */
public class DefaultWysiwygConverter {

    public String convertXHtmlToWikiMarkup(String xhtml) {
        if (xhtml == null) {
            return null;
        }
        StringBuilder wiki = new StringBuilder();
        for (Node node : Jsoup.parseBodyFragment(xhtml).body().childNodes()) {
            convert(node, wiki, "");
        }
        return wiki.toString().replaceAll("\n{3,}", "\n\n").trim();
    }

    private void convert(Node node, StringBuilder wiki, String listPrefix) {
        if (node instanceof TextNode) {
            wiki.append(((TextNode) node).text());
            return;
        }
        if (!(node instanceof Element)) {
            return;
        }
        Element element = (Element) node;
        String tag = element.normalName();
        switch (tag) {
            case "p":
            case "div":
                block(wiki);
                children(element, wiki, listPrefix);
                block(wiki);
                break;
            case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
                block(wiki);
                wiki.append(tag).append(". ");
                children(element, wiki, listPrefix);
                block(wiki);
                break;
            case "b":
            case "strong":
                wrap(element, wiki, "*", listPrefix);
                break;
            case "i":
            case "em":
                wrap(element, wiki, "_", listPrefix);
                break;
            case "a":
                wiki.append('[');
                if (!element.text().isEmpty() && !element.text().equals(element.attr("href"))) {
                    children(element, wiki, listPrefix);
                    wiki.append('|');
                }
                wiki.append(element.attr("href")).append(']');
                break;
            case "br":
                wiki.append('\n');
                break;
            case "ul":
            case "ol":
                if (listPrefix.isEmpty()) {
                    block(wiki);
                }
                for (Element item : element.children()) {
                    if (!"li".equals(item.normalName())) {
                        continue;
                    }
                    String prefix = listPrefix + ("ul".equals(tag) ? "*" : "#");
                    newLine(wiki);
                    wiki.append(prefix).append(' ');
                    children(item, wiki, prefix);
                }
                newLine(wiki);
                break;
            // Any other tag, a table included, keeps only its converted content here, while
            // Atlassian's converter turns tables and more into wiki markup.
            default:
                children(element, wiki, listPrefix);
        }
    }

    private void wrap(Element element, StringBuilder wiki, String mark, String listPrefix) {
        wiki.append(mark);
        children(element, wiki, listPrefix);
        wiki.append(mark);
    }

    private void children(Element element, StringBuilder wiki, String listPrefix) {
        for (Node child : element.childNodes()) {
            convert(child, wiki, listPrefix);
        }
    }

    private static void newLine(StringBuilder wiki) {
        if (wiki.length() > 0 && wiki.charAt(wiki.length() - 1) != '\n') {
            wiki.append('\n');
        }
    }

    private static void block(StringBuilder wiki) {
        newLine(wiki);
        if (wiki.length() > 0 && !wiki.toString().endsWith("\n\n")) {
            wiki.append('\n');
        }
    }
}
