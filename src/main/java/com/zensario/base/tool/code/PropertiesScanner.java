package com.zensario.base.tool.code;

/**
 * PropertiesScanner class.
 */
final class PropertiesScanner extends ScannerBase {
    /**
     * Constructor
     * @param parent The parent highlighter
     * @param language The language
     */
    PropertiesScanner(final Highlighter parent, final Language language) {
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
        if (token instanceof NewlineToken) {
            token = null;
        }

        // A comment runs to the end of the line; a newline always returns to name mode.
        if (token instanceof CommentToken) {
            if (ch == '\n') {
                highlighter.setMode(Mode.CSS_NAME);
                return new NewlineToken();
            } else {
                token.appendChar(ch);
            }
        } else if (ch == '\n') {
            highlighter.setMode(Mode.CSS_NAME);
            return new NewlineToken();
        } else if (highlighter.isMode(Mode.CSS_NAME) && (token == null || token.getText().isBlank()) && highlighter.matchesAhead("#")) {
            return new CommentToken(ch);
        } else if (ch == '=' && highlighter.isMode(Mode.CSS_NAME)) {
            highlighter.setMode(Mode.CSS_VALUE);
            return new CharToken(ch);
        } else if (token != null && !(token instanceof CharToken)) {
            token.appendChar(ch);
        } else {
            if (highlighter.isMode(Mode.CSS_NAME)) {
                // Names and values reuse the CSS token classes but with keyword and string
                // styling.
                return new CssNameToken(ch, "r_h_keyword_span");
            } else if (highlighter.isMode(Mode.CSS_VALUE)) {
                return new CssValueToken(ch, "r_h_string_span");
            } else {
                return null;
            }
        }
        return token;
    }
}
