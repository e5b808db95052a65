package com.zensario.base.tool.code;

/**
 * The Css Scanner.
 */
final class CssScanner extends ScannerBase {
    /**
     * Constructor.
     * @param parent The parent highlighter
     * @param language The language
     */
    CssScanner(final Highlighter parent, final Language language) {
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
        // A newline token always ends after its single char, so the next char starts fresh.
        if (token instanceof NewlineToken) {
            token = null;
        }

        // Open block comments and tags take every char until their terminator. This must be
        // checked before any mode switch.
        if (token instanceof BlockCommentToken) {
            token.appendChar(ch);
            if (highlighter.matchesBehind("*/")) {
                return null;
            }
        } else if (token instanceof TagToken) {
            token.appendChar(ch);
            if (ch == '>' && ((TagToken) token).isClosed()) {
                return null;
            }
        } else if (ch == '<') {
            return new TagToken(ch);
        } else if (ch != ' ' && ch != '{' && ch != '\n' && token instanceof CssCombinatorToken) {
            token.appendChar(ch);
        } else if ((ch == '&' || ch == '+') && highlighter.isMode(Mode.CSS_SELECTOR)) {
            return new CssCombinatorToken(ch);
        } else if (ch == ',' && highlighter.isMode(Mode.CSS_SELECTOR)) {
            return new CharToken(ch);
        } else if (token instanceof CssSelectorToken && (ch == '.' || ch == ':')) {
            return new CssSelectorToken(ch);
        } else if (ch == '{' || ch == ';') {
            // Both '{' and ';' lead into a property name, so the next word is styled as a name.
            highlighter.setMode(Mode.CSS_NAME);
            return new CharToken(ch);
        } else if (ch == ':') {
            highlighter.setMode(Mode.CSS_VALUE);
            return new CharToken(ch);
        } else if (ch == '}') {
            highlighter.setMode(Mode.CSS_SELECTOR);
            return new CharToken(ch);
        } else if (ch == ' ') {
            // Spaces are kept inside name and value tokens, but they split selectors and
            // combinators.
            if (token != null && !(token instanceof CssSelectorToken) && !(token instanceof CssCombinatorToken)) {
                token.appendChar(ch);
            } else {
                // The token is reassigned but not returned new, so it reaches the highlighter only
                // if it differs from the one passed in.
                token = new SpaceToken();
            }
        } else if (ch == '\n') {
            return new NewlineToken();
        } else if (highlighter.matchesAhead("/*")) {
            return new BlockCommentToken(ch);
        } else if (token instanceof SpaceToken || token == null) {
            if (highlighter.isMode(Mode.CSS_SELECTOR)) {
                return new CssSelectorToken(ch);
            } else if (highlighter.isMode(Mode.CSS_NAME)) {
                return new CssNameToken(ch);
            } else if (highlighter.isMode(Mode.CSS_VALUE)) {
                return new CssValueToken(ch);
            } else {
                return null;
            }
        } else {
            token.appendChar(ch);
        }
        return token;
    }
}
