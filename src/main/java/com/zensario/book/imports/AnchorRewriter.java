/*
 * Rewrites HTML anchors in imported text so that href targets naming source ids point at the
 * imported copies, using the importer's id mappings. rewriteLinks copies the text character by
 * character and, for each anchor whose target resolves, writes '#' plus the new id as the href. It
 * returns null when no link changed so callers can skip saving. The linked flag is instance state
 * reset on each call, so one instance serves one call at a time.
 */
package com.zensario.book.imports;

import com.zensario.book.domain.BookCopyType;

final class AnchorRewriter {

    private final BookImporter importer;
    private boolean linked;

    AnchorRewriter(BookImporter importer) {
        this.importer = importer;
    }

    final String rewriteLinks(String content) {
        linked = false;
        if (content == null) {
            return null;
        }
        int length = content.length();
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < length; i++) {
            char ch = content.charAt(i);
            if (ch == '<') {
                // For an anchor that does not resolve only the '<' is copied, and the rest of the
                // tag is copied by the ordinary loop.
                String link = isAnchor(content, length, i) ? targetId(content, i) : null;
                if (link != null) {
                    // Copies the tag up to its href attribute, then inserts the new href; the
                    // matching tag is assumed to contain a quote, a closing '>' and "</a>".
                    builder.append(content, i, content.indexOf("href=\"", i));
                    builder.append("href=\"#").append(link).append("\"");
                    int tagEnd = content.indexOf(">", i);
                    int closeTag = content.indexOf("</a>", i);
                    builder.append(content, tagEnd, closeTag + 4);
                    // Points at the '>' of the closing tag; the loop increment then moves past it.
                    i = closeTag + 3;
                } else {
                    builder.append(ch);
                }
            } else {
                builder.append(ch);
            }
        }
        if (linked) {
            return builder.toString();
        }
        return null;
    }

    private static boolean isAnchor(String content, int length, int pos) {
        // True only for '<a' followed by whitespace, so '<abbr' or a bare '<a>' is not treated as
        // an anchor.
        return pos < length - 2 && content.charAt(pos + 1) == 'a'
                && Character.isWhitespace(content.charAt(pos + 2));
    }

    /**
     * Only '#' targets are considered. A direct mapping applies to 16-character ids, or to ids of
     * any length when the copy type is TAG_2_BOOK; otherwise a 34-character target is split as
     * described below.
     */
    private String targetId(String content, int pos) {
        int idx1 = content.indexOf("href=\"", pos) + 6;
        int idx2 = content.indexOf("\"", idx1);
        if (idx2 == -1) {
            return null;
        }
        String target = content.substring(idx1, idx2);
        if (target.startsWith("#")) {
            String id = target.substring(1);
            if ((id.length() == 16 || importer.getCopyType() == BookCopyType.TAG_2_BOOK)
                    && importer.containsMapping(id)) {
                linked = true;
                return importer.resolveId(id);
            } else if (target.length() == 34) {
                // '#' followed by a 16-character id and a suffix that is kept as is
                String bookId = target.substring(1, 17);
                if (importer.containsMapping(bookId)) {
                    linked = true;
                    return importer.resolveId(bookId) + target.substring(17);
                }
            }
        }
        return null;
    }
}
