package com.zensario.book.editor;

import java.util.ArrayList;
import java.util.List;

public final class SearchQuery {

    /**
     * Treats spaces and the list and header markers as complex.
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
            
            // Each line's marker prefix is removed before searching and restored after, so markers
            // are never matched or replaced.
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

        String result = this.finder.replace2(bodyText(), replace).toString();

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
     * would misalign or overflow the prefix lookup.
     */
    private String joinLines(String[] rLines) {

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < rLines.length; i++) {
            
            String line = rLines[i];
            
            if (result.length() > 0) {
                result.append("\n");
            }

            PrefixedLine ol = this.lines.get(i);
            
            //prepend signature
            if(ol.prefix != null) {
                result.append(ol.prefix);
            }
            
            result.append(line);
        }

        return result.toString();
    }

    private String bodyText() {

        StringBuilder body = new StringBuilder();

        for (PrefixedLine line : lines) {
            if (body.length() > 0) {
                body.append("\n");
            }
            body.append(line.text);
        }

        return body.toString();
    }

    public final int getMatchCount() {
        return this.finder.getMatchCount();
    }
}
