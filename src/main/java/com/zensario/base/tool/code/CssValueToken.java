package com.zensario.base.tool.code;

/**
 * Represent css value token.
 */
final class CssValueToken extends CssNameToken {
    /**
     * Construct a token starting with a char.
     * @param ch a char
     */
    CssValueToken(final char ch) {
        // A value token keeps all its behaviour from CssNameToken and changes only the span class.
        super(ch, "r_h_css_value_span");
    }

    /**
     * Construct an empty token with the specified CSS class name.
     * @param className CSS class name
     */
    CssValueToken(final String className) {
        // This starts with no text, like the matching CssNameToken constructor.
        super(className);
    }

    /**
     * Construct a token starting with a char.
     * @param ch a char
     * @param className CSS class name
     */
    CssValueToken(final char ch, final String className) {
        super(ch, className);
    }
}
