package com.zensario.base.tool.code;

/**
 * Represent embedded token, such as java code in jsp file, css in html file, etc.
 */
final class EmbeddedToken extends Token {
    /** Embedded language */
    private final Language language2;

    /**
     * Constructor
     * @param ch Starting char, default value for the returned Token
     * @param en Embedded language to highlight
     */
    EmbeddedToken(final char ch, final Language en) {
        super(ch);
        language2 = en;
    }

    /**
     * Wraps token rendered into HTML.
     * @return HTML presentation of the returned Token
     */
    @Override
    String toHtml() {
        // The content is rendered by a fresh Highlighter, so no tokens or mode carry over from the
        // outer one.
        return new Highlighter().highlight(getText(), language2);
    }
}
