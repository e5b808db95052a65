package com.zensario.base.tool.code;

/**
 * TagToken class. Represent xml / html tags.
 */
final class TagToken extends Token {
    /** Number of '<' characters appended */
    private int depth;

    /**
     * Ctor
     * @param ch Starting char, default value of the returned Token
     */
    TagToken(final char ch) {
        super(ch);
    }

    /**
     * Append the specified char to the character sequence.
     * @param ch the character to be appended
     */
    @Override
    void appendChar(final char ch) {
        // Only '<' chars appended after the first are counted, since the constructor's char does
        // not go through this method.
        super.appendChar(ch);
        if (ch == '<') {
            depth++;
        }
    }

    /**
     * Returns true iff the tag is closed, i.e. two '<' characters have been appended.
     * @return true iff the tag is closed
     */
    boolean isClosed() {
        // The count must be exactly 2, so a third '<' would stop this tag from ever closing on
        // '>'.
        return depth == 2;
    }

    /**
     * Returns true iff the given string is a keyword.
     */
    @Override
    boolean isKeyword(final String key) {
        return false;
    }
}
