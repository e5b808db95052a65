package com.zensario.base.tool.code;

/**
 * Represent css name token.
 */
class CssNameToken extends Token {
    /** CSS class name */
    private final String cssClass;

    /**
     * Construct a token starting with a char.
     * @param ch a char
     */
    CssNameToken(final char ch) {
        // By default this uses the CSS name styling. Subclasses and the properties scanner pass
        // their own class instead.
        this(ch, "r_h_css_name_span");
    }

    /**
     * Construct an empty token with the specified CSS class name.
     * @param className CSS class name
     */
    CssNameToken(final String className) {
        // This starts with no text, since the no-argument Token constructor is used.
        cssClass = className;
    }

    /**
     * Construct a token starting with a char.
     * @param ch a char
     * @param className CSS class name
     */
    CssNameToken(final char ch, final String className) {
        super(ch);
        cssClass = className;
    }

    /**
     * Construct a token initialized with a specified string.
     * @param text The string to set
     * @param className CSS class name
     */
    CssNameToken(final String text, final String className) {
        super(text);
        cssClass = className;
    }

    /**
     * Wraps token rendered into HTML with a span tag with the token's CSS class.
     * @return span-wrapped token's content
     * @see com.zensario.base.tool.code.Token#toHtml()
     */
    @Override
    final String toHtml() {
        StringBuilder builder = new StringBuilder();
        // The class name is inserted as given, without escaping.
        builder.append("<span class=\"").append(cssClass).append("\">").append(super.toHtml()).append("</span>");
        return builder.toString();
    }

    /**
     * Determines if the given string a keyword.
     * @param key A string. Always single char in this method.
     * @return false. Keyword in string is never checked in CssNameToken.
     */
    @Override
    final boolean isKeyword(final String key) {
        // Keyword styling is off for names and, through inheritance, for values too.
        return false;
    }
}
