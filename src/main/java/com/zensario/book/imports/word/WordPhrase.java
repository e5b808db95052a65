package com.zensario.book.imports.word;

import com.zensario.base.tool.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the pieces of one paragraph and writes them as chapter phrase HTML: styled text in its
 * inline tag, links as anchors, images as img tags, footnotes inline as cite/span and line breaks
 * as newlines. Adjoining pieces of the same kind and style are merged.
 */
final class WordPhrase {

    enum Type {
        TEXT, STYLED, LINK, IMAGE, FOOTNOTE, LINE_BREAK
    }

    private final List<PhraseSegment> segments = new ArrayList<>();

    final void clear() {
        segments.clear();
    }

    final void addPlain(String text) {
        add(new PhraseSegment(Type.TEXT, text));
    }

    /**
     * A null style adds plain text; otherwise the style names the inline tag, kept in the
     * segment's link slot so runs of the same style merge.
     */
    final void addText(String style, String text) {
        if (style == null) {
            addPlain(text);
        } else {
            add(new PhraseSegment(Type.STYLED, style, text));
        }
    }

    final void addLineBreak() {
        // Added without merging. Text after a break starts a new segment, so pieces on either side
        // of it are never joined.
        segments.add(new PhraseSegment(Type.LINE_BREAK, "\n"));
    }

    /**
     * An image that could not be resolved (null id) adds nothing.
     */
    final void addImage(String imageId) {
        if (imageId != null) {
            // The image id is kept in the link slot and becomes part of the src path; the empty
            // text is never written.
            segments.add(new PhraseSegment(Type.IMAGE, imageId, ""));
        }
    }

    final void addFootnote(String note) {
        if (note != null) {
            // Footnotes never merge, so two notes in a row give two cite elements.
            segments.add(new PhraseSegment(Type.FOOTNOTE, note));
        }
    }

    /**
     * The link text comes straight from the document, so it is escaped here.
     */
    final void addLink(String url, String text) {
        // A null text gives an empty anchor.
        segments.add(new PhraseSegment(Type.LINK, url, text == null ? "" : (String) TextUtils.escapeXml(text)));
    }

    private void add(PhraseSegment segment) {
        if (!segments.isEmpty()) {
            PhraseSegment last = segments.get(segments.size() - 1);
            // Only plain text merges with plain text, and styled text with styled text of the same
            // tag. Plain "a" then "b" give one segment "ab"; a strong run between them keeps three
            // segments.
            if (last.type == segment.type && (last.type == Type.TEXT || (last.type == Type.STYLED && last.link.equals(segment.link)))) {
                last.append(segment);
                return;
            }
        }
        segments.add(segment);
    }

    final String toHtml() {
        StringBuilder html = new StringBuilder();
        for (PhraseSegment segment : segments) {
            switch (segment.type) {
                case STYLED:
                    // The style string is both the opening and the closing tag name: "em" gives
                    // <em>text</em>.
                    html.append('<').append(segment.link).append('>').append(segment.text).append("</").append(segment.link).append('>');
                    break;
                case LINK:
                    // Double quotes in the URL become &quot;, so they cannot end the href
                    // attribute early.
                    html.append("<a href=\"").append(TextUtils.escapeXml(segment.link).toString().replace("\"", "&quot;")).append("\">")
                            .append(segment.text).append("</a>");
                    break;
                case IMAGE:
                    html.append("<img src=\"/r/image/get/").append(segment.link).append("\">");
                    break;
                case FOOTNOTE:
                    html.append("<cite><span>").append(segment.text).append("</span></cite>");
                    break;
                default:
                    // Plain text and line breaks write their stored text as it is.
                    html.append(segment.text);
            }
        }
        return html.toString();
    }
}
