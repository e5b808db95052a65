package com.zensario.base.tool.code;

/**
 * Represent css selector, such '.' for class selector, '#' for id selector, etc.
 */
final class CssSelectorToken extends Token {
    /**
     * Construct a token starting with a char.
     * @param ch a char
     */
    CssSelectorToken(final char ch) {
        super(ch);
    }

    /**
     * Wraps token rendered into HTML with a span tag with style "r_h_selector_span" or
     * "r_h_tag_selector_span" for the CssSelectorToken.
     * @return span-wrapped token's content
     * @see com.zensario.base.tool.code.Token#toHtml()
     */
    @Override
    String toHtml() {
        String text = super.toHtml();
        // Text starting with '.', '#' or ':' is styled as a class, id or pseudo selector; anything
        // else counts as a tag selector.
        if (text.startsWith(".") || text.startsWith("#") || text.startsWith(":")) {
            return new StringBuilder().append("<span class=\"r_h_selector_span\">").append(text).append("</span>").
                    toString();
        } else {
            return new StringBuilder().append("<span class=\"r_h_tag_selector_span\">").
                    append(text).append("</span>").toString();
        }
    }

    /**
     * Determines if the given string a keyword.
     * @param key A string. Always single char in this method.
     * @return false. Keyword in string is never checked in CssSelectorToken.
     */
    @Override
    boolean isKeyword(final String key) {
        // Selectors are never keyword-styled.
        return false;
    }
}
