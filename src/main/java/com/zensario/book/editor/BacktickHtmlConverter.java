package com.zensario.book.editor;

/**
 * Converts text inside backticks to HTML code elements. Text inside backticks that contains
 * HTML tags is kept with its backticks, everything else is kept as is.
 *
 */
public final class BacktickHtmlConverter {

    private final String text;

    /**
     * Creates a instance with the text to be converted.
     * @param text the text
     */
    public BacktickHtmlConverter(final String text) {
        this.text = text;
    }

    /**
     * Convert to HTML.
     * @return the text
     */
    public String toHtml() {
        // Null input gives null, while an empty string gives an empty string.
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        StringBuilder backtickBuilder = new StringBuilder();

        int length = text.length();
        // The inner loop moves i forward. After a closing backtick the outer i++ continues with
        // the character that follows it.
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch == '`') {
                boolean isInTag = false;
                boolean nestedTag = false;
                // skip this first backtick
                i++;
                for (; i < length; i++) {
                    ch = text.charAt(i);
                    // Inside a tag, backticks are copied as they are, so a backtick cannot end the
                    // span until the ">" has been seen.
                    if (isInTag) {
                        // end of HTML tag
                        if (ch == '>') {
                            isInTag = false;
                        }
                        backtickBuilder.append(ch);
                    }
                    else if (ch == '<') {
                        // start of a HTML tag
                        isInTag = true;
                        nestedTag = true;
                        backtickBuilder.append(ch);
                    }
                    else if (ch == '`') {
                        // end of text inside backticks
                        if (backtickBuilder.length() == 0) {
                            // An empty pair of backticks is kept as the two literal backticks.
                            builder.append("``");
                        }
                        else {
                            // Spans that contain a tag keep their backticks and get no <code>
                            // wrapper. Example: "`a<b>c`" is left as it is, while "`ab`" becomes
                            // "<code>ab</code>".
                            if (nestedTag) {
                                builder.append('`');
                                builder.append(backtickBuilder);
                                builder.append('`');
                                backtickBuilder.setLength(0);
                            }
                            else {
                                builder.append("<code>");
                                builder.append(backtickBuilder);
                                builder.append("</code>");
                            }
                        }
                        backtickBuilder.setLength(0);
                        // skip ahead
                        break;
                    }
                    else {
                        backtickBuilder.append(ch);
                    }
                }
                // it was incomplete
                if (backtickBuilder.length() > 0) {
                    builder.append('`');
                    builder.append(backtickBuilder);
                    backtickBuilder.setLength(0);
                }
            }
            else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

}
