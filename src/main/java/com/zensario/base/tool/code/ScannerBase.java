package com.zensario.base.tool.code;

/**
 * Scanner base class.
 */
abstract class ScannerBase {
    /** The owning highlighter */
    final Highlighter highlighter;

    /** Saved language */
    final Language language;

    /**
     * Constructor
     * @param parent The parent highlighter
     * @param language The language
     */
    ScannerBase(final Highlighter parent, final Language language) {
        // The highlighter is shared so that scanners can read its position and change its mode.
        highlighter = parent;
        this.language = language;
    }

    /**
     * Determines next token and returns it.
     * @param token The current token, may be reassigned
     * @param ch The next char in current code snippet
     * @return new token
     */
    abstract Token nextToken(Token token, final char ch);
}
