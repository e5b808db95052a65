package com.zensario.base.tool.code;

/**
 * The Java Scanner.
 */
final class JavaScanner extends ScannerBase {
    /**
     * Constructor
     * @param parent The parent highlighter
     * @param language The language
     */
    JavaScanner(final Highlighter parent, final Language language) {
        super(parent, language);
    }

    /**
     * Determines next token and returns it.
     * @param token The current token, may be reassigned by returned token
     * @param ch The next char in current code snippet
     * @return null for no token returned, otherwise return a new token, or the same token being passed in
     */
    @Override
    Token nextToken(Token token, final char ch) {
        // A newline is a one-char token, so the following char must start fresh.
        if (token instanceof NewlineToken) {
            token = null;
        }

        // Strings, comments and tags are checked first so that their contents are never
        // re-tokenised.
        if (token instanceof StringToken) {
            token.appendChar(ch);
            // A quote ends the string only when the char before it is not a backslash.
            if (ch == ((StringToken) token).getQuote() && highlighter.prevNotBackslash('\\')) {
                return null;
            }
        } else if (token instanceof BlockCommentToken) {
            token.appendChar(ch);
            if (highlighter.matchesBehind("*/")) {
                return null;
            }
        } else if (token instanceof CommentToken) {
            // A line comment ends at '\n', and that newline becomes a token of its own.
            if (ch == '\n') {
                return new NewlineToken();
            } else {
                token.appendChar(ch);
            }
        } else if (token instanceof TagToken) {
            token.appendChar(ch);
            if (ch == '>' && ((TagToken) token).isClosed()) {
                return null;
            }
        } else if (ch == '<') {
            return new TagToken(ch);
        } else if (language != null && language.isSupportDoubleQuoteString() && ch == '\"') {
            return new StringToken(ch);
        } else if (language != null && language.isSupportSingleQuoteString() && ch == '\'') {
            return new StringToken(ch);
        } else if (ch == '\n') {
            return new NewlineToken();
        } else if (highlighter.matchesAhead("//")) {
            return new CommentToken(ch);
        } else if (highlighter.matchesAhead("/*")) {
            return new BlockCommentToken(ch);
        } else if (ch == ' ') {
            if (!(token instanceof SpaceToken)) {
                return new SpaceToken();
            } else {
                token.appendChar(ch);
            }
        } else if (language != null && language.isToken(ch)) {
            return new CharToken(ch);
        } else if (token == null || token instanceof SpaceToken) {
            return new Token(ch);
        } else {
            token.appendChar(ch);
        }
        return token;
    }
}
