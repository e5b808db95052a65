package com.zensario.book.index;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Splits index content into main and see-also lines; the same rules are applied inline by
 * IndexBuilder.readEntries.
 */
public final class IndexLines {

    public final List<String> mainLines = new ArrayList<>();
    public final List<String> seeAlsoLines = new ArrayList<>();

    /**
     * Splits raw {@code index} element content into the lines before and after the
     * {@code #see_also} marker. Blank lines and {@code #see} markers are discarded.
     *
     * @param content raw element text; may be blank
     */
    public IndexLines(String content) {
        if (StringUtils.isNotBlank(content)) {
            boolean isMainIndex = true;
            // Markers must match a whole line exactly; surrounding spaces make them ordinary
            // lines.
            for (String line : content.split("\n")) {
                // Drops blank lines and #see markers
                if (StringUtils.isBlank(line) || line.equals("#see")) {
                    continue;
                } else if (line.equals("#see_also")) {
                    // Once "#see_also" appears, every later line goes to seeAlsoLines; there is no
                    // way back.
                    isMainIndex = false;
                    continue;
                } else if (isMainIndex) {
                    mainLines.add(line);
                } else {
                    seeAlsoLines.add(line);
                }
            }
        }
    }
}
