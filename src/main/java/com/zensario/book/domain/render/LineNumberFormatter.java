package com.zensario.book.domain.render;

final class LineNumberFormatter {

    /**
     * Add line numbers to preformatted element content.
     *
     * @param text
     *         preformatted element content.
     * @param startAdjustment
     *         start number adjustment.
     *
     * @return html with linenumbers.
     */
    final String numberLines(final String text, final int startAdjustment) {
        if (text == null) {
            return null;
        }

        // A limit of -1 keeps trailing empty strings, so text ending in "\n" gets a numbered empty
        // last line.
        final String[] lines = text.split("\n", -1);
        final StringBuilder ret = new StringBuilder();
        int nextLineNumber = 0;

        // The first printed number equals startAdjustment; startAdjustment 1 gives 1, and 5 gives
        // 5.
        if (startAdjustment == 1) {
            nextLineNumber = 0;
        } else {
            nextLineNumber = startAdjustment - 1;
        }

        // Pad the numbers to the width of the highest line number.
        final String numberFormat = "<span class=\"r_h_line_number_span\">%" + Integer.toString(lines.length + nextLineNumber).length() + "s  </span>";

        boolean addLinefeed = false;

        for (final String line : lines) {
            // Newlines go between lines only, so the output keeps the input's line count.
            if (addLinefeed) {
                ret.append("\n");
            } else {
                addLinefeed = true;
            }

            nextLineNumber++;
            ret.append(String.format(numberFormat, nextLineNumber));
            ret.append(line);
        }

        return ret.toString();
    }
}
