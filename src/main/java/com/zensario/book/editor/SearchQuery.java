/*
 * Runs a Finder over multi-line editor text while keeping line markers out of the search. The
 * constructor splits the value into PrefixedLine entries. highlightAll, replaceWith and replaceNth
 * give the Finder only the text parts, rejoined by bodyText; joinLines then splits the result and
 * puts each line's stored prefix back in front.
 */
package com.zensario.book.editor;

import java.util.ArrayList;
import java.util.List;

public final class SearchQuery {

    /**
     * Null is not complex; a space or any of #, * or + makes a phrase complex.
     */
    public static boolean isComplex(String phrase) {

        if (phrase == null) {
            return false;
        }

        if (phrase.contains(" ") || phrase.contains("#") || phrase.contains("*")
                || phrase.contains("+")) {
            return true;
        }

        return false;
    }
    
    private final List<PrefixedLine> lines = new ArrayList<>();
    private final Finder finder;
    
    public SearchQuery(Finder finder, String value) {
        this.finder = finder;

        if (value != null) {
            
            // E.g. "# Title\nbody" gives prefix "# " with text "Title", followed by a second line
            // that has no prefix.
            String[] oLines = value.split("\n");
            
            for (String line : oLines) {
                lines.add(new PrefixedLine(line));
            }
        }
    }

    public final String highlightAll() {

        String result = this.finder.highlight(bodyText()).toString();

        String[] rLines = result.split("\n");

        return joinLines(rLines);
    }

    public final String replaceWith(String replace) {

        String result = this.finder.replaceAll(bodyText(), replace).toString();

        String[] rLines = result.split("\n");

        return joinLines(rLines);
    }

    public final String replaceNth(String replace, int nth) {

        String result = this.finder.replaceOccurrence(bodyText(), replace, nth).toString();

        String[] rLines = result.split("\n");

        return joinLines(rLines);
    }

    /**
     * Assumes the result has the same line count as the input; a replacement containing a newline
     * would misalign the prefix lookup, and lines beyond the stored prefixes get no prefix.
     */
    private String joinLines(String[] rLines) {

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < rLines.length; i++) {
            
            String line = rLines[i];
            
            if (i > 0) {
                result.append("\n");
            }

            PrefixedLine ol = i < this.lines.size() ? this.lines.get(i) : null;
            
            //prepend signature
            if(ol != null && ol.prefix != null) {
                result.append(ol.prefix);
            }
            
            result.append(line);
        }

        return result.toString();
    }

    private String bodyText() {

        StringBuilder body = new StringBuilder();

        for (PrefixedLine line : lines) {
            // The identity check against the first entry skips the separator before the first
            // line; each entry is its own object.
            if (line != lines.get(0)) {
                body.append("\n");
            }
            body.append(line.text);
        }

        return body.toString();
    }

    /**
     * Reflects the last Finder call: replace calls restart the count at zero, while highlight adds
     * to it.
     */
    public final int getMatchCount() {
        return this.finder.getMatchCount();
    }
}
