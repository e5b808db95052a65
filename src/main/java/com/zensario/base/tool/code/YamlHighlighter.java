/*
 * Splits YAML into tokens one char per call, in the same way as the other scanners. Quoted strings
 * run to their closing quote, and comments run to the newline. A plain word followed by ": " or
 * ":\n" becomes an attribute-name key, which also takes in earlier words on its line that are
 * separated by spaces.
 */
package com.zensario.base.tool.code;

final class YamlHighlighter extends ScannerBase {

    YamlHighlighter(Highlighter highlighter) {
        super(highlighter, Language.YAML);
    }

    @SuppressWarnings("fallthrough")
    @Override
    final Token nextToken(Token token, char c) {
        // A newline token never stays current, so each line starts with no token.
        if (token instanceof NewlineToken) {
            token = null;
        }

        if (token instanceof StringToken) {
            token.appendChar(c);
            // The string closes only on its own quote char and only when prevNotBackslash holds.
            if ((c == ((StringToken)token).getQuote()) && highlighter.prevNotBackslash('\\')) {
                return null;
            }
        } else if (token instanceof CommentToken) {
            if (c == '\n') {
                return new NewlineToken();
            } else {
                token.appendChar(c);
            }
        } else {
            if (c == '"' || c == '\'') {
                return new StringToken(c);
            } else if (c == '\n') {
                return new NewlineToken();
            } else if (highlighter.matchesAhead("#")) {
                return new CommentToken(c);
            } else if (c == ' ') {
                // A run of spaces shares one SpaceToken; later spaces fall through to the append
                // below.
                if (!(token instanceof SpaceToken)) {
                    return new SpaceToken();
                }
            } else if ((highlighter.matchesAhead(": ") || highlighter.matchesAhead(":\n")) && (token != null && token.getClass() == Token.class)) {
                token.close();
                CssNameToken nameToken = new CssNameToken(token.getText() + ":", "r_h_attribute_name_span");
                // Pull preceding space-separated words into the key
                Token tk = token.getNext();
                while (tk != null && tk instanceof SpaceToken) {
                    Token tn = tk.getNext();
                    if (tn != null && tn.getClass() == Token.class) {
                        tk.close();
                        tn.close();
                        nameToken.prepend(tk.getText());
                        nameToken.prepend(tn.getText());
                        tk = tn.getNext();
                    } else {
                        break;
                    }
                }
                return nameToken;
            } else if (language.isToken(c)) {
                return new CharToken(c);
            } else if (token == null || token instanceof SpaceToken) {
                return new Token(c);
            }
            token.appendChar(c);
        }
        return token;
    }
}
