package com.zensario.base.tool.code;

/**
 * This class represents a delimiter character.
 */
final class CharToken extends Token {
    /** The char */
    private final char ch;

    /**
     * Construct a token holding a char.
     * @param ch a char
     */
    CharToken(final char ch) {
        // No base text is set because toHtml renders the char directly.
        this.ch = ch;
    }

    /**
     * Get value of char.
     * @return the char
     */
    final char getChar() {
        return ch;
    }

    /**
     * Wraps token rendered into HTML. There is no style associated with a CharToken. This method simply return the
     * char as a string.
     * @see com.zensario.base.tool.code.Token#toHtml()
     */
    @Override
    String toHtml() {
        // The char is emitted as it is, without HTML escaping.
        return Character.toString(ch);
    }
}
