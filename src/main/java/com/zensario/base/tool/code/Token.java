/*
 * Holds a token's text in a buffer that is created on first append. Tokens link into a chain
 * through next. toHtml wraps the text in a keyword span or a number span when a language is set,
 * and subclasses change the keyword test by overriding isKeyword.
 */
package com.zensario.base.tool.code;

class Token {

    private StringBuilder buffer;
    private Language language;
    private Token next;
    private boolean ended;

    Token() {}

    Token(char c) {
        appendChar(c);
    }

    Token(String s) {
        append(s);
    }

    final Language getLanguage() {
        return language;
    }

    final void setLanguage(Language language) {
        this.language = language;
    }

    void appendChar(char c) {
        if (buffer == null) {
            buffer = new StringBuilder();
        }
        buffer.append(c);
    }

    final void append(String s) {
        if (buffer == null) {
            buffer = new StringBuilder();
        }
        buffer.append(s);
    }

    final void prepend(String s) {
        if (buffer == null) {
            buffer = new StringBuilder();
        }
        buffer.insert(0, s);
    }

    /**
     * A token created with the no-arg constructor and never appended to has no buffer, so this
     * fails where toHtml returns "".
     */
    final String getText() {
        return buffer.toString();
    }

    String toHtml() {
        if (buffer != null) {
            String text = buffer.toString();
            if (isKeyword(text)) {
                // The keyword test runs first, so text that is both a keyword and a number gets
                // only the keyword span.
                text = new StringBuilder().append("<span class=\"r_h_keyword_span\">").append(text).append("</span>").toString();
            } else if (language != null && language.isNumber(text)) {
                text = new StringBuilder().append("<span class=\"r_h_number_span\">").append(text).append("</span>").toString();
            }
            return text;
        }
        return "";
    }

    boolean isKeyword(String s) {
        if (language != null && language.isKeyword(s)) {
            return true;
        }
        return false;
    }

    final Token getNext() {
        return next;
    }

    final void setNext(Token next) {
        this.next = next;
    }

    /**
     * close() sets this flag; YamlHighlighter closes the words it folds into a key.
     */
    final boolean isOpen() {
        return !ended;
    }

    final void close() {
        ended = true;
    }
}
