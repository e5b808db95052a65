/*
 * Turns already-escaped markup into highlight tokens one char per call. nextToken gets the current
 * token and char and returns the token that is current afterwards, or null when none is. The
 * highlighter's mode tracks where the scan is inside a tag: tag name, attribute name or attribute
 * value. The closing "&gt;" of a tag sets the mode back to default. Comments and JSP scriptlets
 * take every char until their end marker. After a script or style tag, content goes to an
 * embedded-language token chosen by ScriptTagDetector.
 */
package com.zensario.base.tool.code;

/**
 * Scans markup that is already HTML-escaped, so "<" arrives as "&lt;" and advance() skips the rest
 * of each entity after its first char.
 */
final class MarkupHighlighter extends ScannerBase {

    /**
     * The quote char that opened the current attribute value, or 0 for an unquoted value. It
     * decides whether the value ends at that quote or at a space.
     */
    private char quoteChar = 0;
    /**
     * Rebuilt for each "&lt;" token. It stays null until the first tag, so no text counts as
     * embedded before then.
     */
    private ScriptTagDetector embeddedDetector= null;

    MarkupHighlighter(Highlighter highlighter, Language language) {
        super(highlighter, language);
    }

    /**
     * The token type is tested before the mode. An open scriptlet, comment or tag therefore keeps
     * its chars until its end marker, whatever the mode is.
     */
    @SuppressWarnings("fallthrough")
    @Override
    final Token nextToken(Token token, char c) {
        // In JSP, "&lt;%" starts a scriptlet unless one is already open; advance(4) skips the
        // remaining "lt;%".
        if (language == Language.JSP) {
            // The check is skipped while a scriptlet is current, so a "&lt;%" inside one stays
            // plain scriptlet text.
            if (!(token instanceof JspScriptletToken) && highlighter.matchesAhead("&lt;%")) {
                highlighter.advance(4);
                return new JspScriptletToken("&lt;%");
            }
        }
        if (token instanceof JspScriptletToken) {
            // A scriptlet ends at "%&gt;"; inside an attribute value, highlighting resumes with a
            // fresh value token.
            if (highlighter.prevIsPercent('%') && highlighter.matchesAhead("&gt;")) {
                token.append("&gt;");
                highlighter.advance(3);
                if (highlighter.isMode(Mode.XML_ATTRIBUTE_VALUE)) {
                    return new CssValueToken("r_h_attribute_value_span");
                } else {
                    return null;
                }
            }
            token.appendChar(c);
        } else if (token instanceof CommentToken) {
            // A comment ends only at "--&gt;"; until then every char stays in the comment.
            if (highlighter.matchesBehind("--&") && highlighter.matchesAhead("&gt;")) {
                token.append("&gt;");
                highlighter.advance(3);
                highlighter.setMode(Mode.DEFAULT);
                return null;
            }
            token.appendChar(c);
        } else if (token instanceof TagToken) {
            token.appendChar(c);
            // A raw '>' ends a TagToken only once the tag reports being closed; otherwise the char
            // stays in the tag.
            if (c == '>' && ((TagToken) token).isClosed()) {
                return null;
            }
        } else {
            if (c == '<') {
                // Only a raw '<' starts a TagToken; an escaped "&lt;" is handled in the
                // default-mode branch below.
                return new TagToken(c);
            } else if (highlighter.isNotMode(Mode.DEFAULT) && highlighter.matchesAhead("&gt;")) {
                // After an attribute name, the "&gt;" gets its own plain token so it is not styled
                // as part of the name. Otherwise it is appended to the current token.
                if (token == null || token instanceof CssNameToken) {
                    token = new Token("&gt;");
                } else {
                    token.append("&gt;");
                }
                highlighter.advance(3);
                highlighter.setMode(Mode.DEFAULT);
                return token;
            } else {
                if (highlighter.isMode(Mode.XML_TAG_OPENED)) {
                    // Tag-name chars extend the token that already holds "&lt;". With "script"
                    // after it, that token reads "&lt;script", which is the text ScriptTagDetector
                    // later inspects.
                    if (token == null) {
                        token = new Token(c);
                    } else {
                        token.appendChar(c);
                    }
                    // A space moves on to an attribute name, and '=' goes straight to a value.
                    // Either char stays in the current token.
                    if (c == ' ') {
                        highlighter.setMode(Mode.XML_ATTRIBUTE_NAME);
                    } else if (c == '=') {
                        highlighter.setMode(Mode.XML_ATTRIBUTE_VALUE);
                    }
                } else if (highlighter.isMode(Mode.XML_ATTRIBUTE_NAME)) {
                    // An attribute name grows until a space or '='. Either one starts a plain
                    // separator token, so the delimiter is not styled as part of the name.
                    if (token instanceof CssNameToken) {
                        if (c == ' ') {
                            token = new Token(c);
                            highlighter.setMode(Mode.XML_TAG_OPENED);
                        } else if (c == '=') {
                            token = new Token(c);
                            highlighter.setMode(Mode.XML_ATTRIBUTE_VALUE);
                            // Clearing quoteChar here stops a quote from an earlier value from
                            // deciding where this value ends.
                            quoteChar = 0;
                        } else {
                            token.appendChar(c);
                        }
                    } else if (c == ' ') {
                        if (token == null) {
                            token = new Token(c);
                        } else {
                            token.appendChar(c);
                        }
                    } else {
                        // A non-space char after separators starts a new attribute name that
                        // begins with that char.
                        token = new CssNameToken(c, "r_h_attribute_name_span");
                    }
                } else if (highlighter.isMode(Mode.XML_ATTRIBUTE_VALUE)) {
                    // Take href='a b' x: the quote sets quoteChar to '\'' and opens the value, the
                    // inner space is kept, and the second quote closes it. For href=a b, quoteChar
                    // is 0 and the space ends the value.
                    if (token instanceof CssValueToken) {
                        // A quoted value ends at its quote, an unquoted one at a space
                        if ((quoteChar != 0 && quoteChar == c) || (quoteChar == 0 && c == ' ')) {
                            token.appendChar(c);
                            // The closing quote or space stays inside the value span. Returning
                            // null means the next char starts a new token in attribute-name mode.
                            token = null;
                            highlighter.setMode(Mode.XML_ATTRIBUTE_NAME);
                        } else {
                            token.appendChar(c);
                        }
                    } else {
                        if (c == ' ') {
                            if (token == null) {
                                token = new Token(c);
                            } else {
                                token.appendChar(c);
                            }
                        } else {
                            if (c == '\'' || c == '"') {
                                quoteChar = c;
                            }
                            token = new CssValueToken(c, "r_h_attribute_value_span");
                        }
                    }
                } else {
                    // "&lt;!--" must be tested before "&lt;", which it also matches.
                    if (highlighter.matchesAhead("&lt;!--")) {
                        token = new CommentToken("&lt;!--");
                        // Skips the remaining "lt;!--". The mode stays default because the comment
                        // branch above takes over while this CommentToken is current.
                        highlighter.advance(6);
                        highlighter.setMode(Mode.DEFAULT);
                    } else if (highlighter.matchesAhead("&lt;")) {
                        token = new Token("&lt;");
                        highlighter.advance(3);
                        highlighter.setMode(Mode.XML_TAG_OPENED);
                        // Each tag replaces the detector. After a closing tag such as
                        // "&lt;/script&gt;" no language is found, so the text after it goes back
                        // into plain tokens.
                        embeddedDetector = new ScriptTagDetector(token);
                    } else {
                        // Reached only in default mode, that is after the tag's "&gt;". The first
                        // content char opens an EmbeddedToken in the detected language and later
                        // chars are appended to it.
                        Language el = embeddedDetector == null ? null : embeddedDetector.detectLanguage();
                        if (el != null && !(token instanceof EmbeddedToken)) {
                            token = new EmbeddedToken(c, el);
                        } else if (token == null) {
                            token = new Token(c);
                        } else {
                            token.appendChar(c);
                        }
                    }
                }
            }
        }
        return token;
    }
}
