package com.zensario.base.tool.code;

/**
 * StringToken class. Represent a string beginning with a quotation mark and ending with the same quotation mark. The
 * content inside quotation marks is never parsed, except that a quotation mark preceded by a backslash does not end
 * the string.
 */
final class StringToken extends Token {
    /** Quote character */
    private final char quote;

    /**
     * Construct a token starting with a char. The char, default value of the returned Token, is one of the quotation
     * marks.
     * @param ch a char
     */
    StringToken(final char ch) {
        super(ch);
        // The opening quote is remembered so that only the same kind of quote closes the string.
        quote = ch;
    }

    /**
     * Get the quote character
     * @return the quote (i.e. " or ')
     */
    final char getQuote() {
        return quote;
    }

    /**
     * Wraps token rendered into HTML with a span tag with style "r_h_string_span", "r_h_attribute_name_span" for the
     * StringToken.
     * @return span-wrapped token's content
     * @see com.zensario.base.tool.code.Token#toHtml()
     */
    @Override
    String toHtml() {
        // For JSON, a string whose nearest earlier delimiter is '{' is styled as a key.
        if (getLanguage() == Language.JSON) {
            // getNext walks toward earlier tokens, so this finds the closest preceding CharToken.
            Token nToken = getNext();
            CharToken cToken = null;
            for (;;) {
                if (nToken == null) {
                    break;
                }

                if (nToken instanceof CharToken) {
                    cToken = (CharToken) nToken;
                    break;
                }

                nToken = nToken.getNext();
            }

            if (cToken != null) {
                char ch0 = cToken.getChar();
                if (ch0 == '{') {
                    return wrapWithSpan("r_h_attribute_name_span");
                } else if (ch0 == ',') {
                    Token nToken1 = getNext();
                    boolean attr = false;
                    int depth = 0;
                    for (;;) {
                        if (nToken1 == null) {
                            break;
                        }
                        if (nToken1 instanceof CharToken) {
                            ch0 = ((CharToken) nToken1).getChar();
                            if (ch0 == '}' || ch0 == ']') {
                                depth++;
                            } else if (depth > 0 && (ch0 == '{' || ch0 == '[')) {
                                depth--;
                            } else if (ch0 == '{') {
                                attr = true;
                                break;
                            } else if (ch0 == '[') {
                                break;
                            }
                        }
                        nToken1 = nToken1.getNext();
                    }
                    if (attr) {
                        return wrapWithSpan("r_h_attribute_name_span");
                    }
                }
            }
        }
        return wrapWithSpan("r_h_string_span");
    }

    /**
     * Wraps token rendered into HTML with a span tag with the specified CSS class.
     * @param cssClass CSS class name
     * @return span-wrapped token's content
     * @see com.zensario.base.tool.code.Token#toHtml()
     */
    private String wrapWithSpan(final String cssClass) {
        // The text goes in as rendered by Token; format adds no escaping.
        return String.format("<span class=\"%s\">%s</span>", cssClass, super.toHtml());
    }

    /**
     * Determines if the given string a keyword.
     * @param key A string. Always single char in this method.
     * @return false. Keyword in string is never checked in StringToken even the keyword is inside a pair of quotation
     *         marks.
     */
    @Override
    boolean isKeyword(final String key) {
        return false;
    }
}
