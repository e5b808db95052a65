/*
 * Picks the language of content that follows a tag from how that tag's token text starts. A script
 * tag gives JavaScript, style gives CSS, "&lt;%" gives Java, and anything else gives null. The
 * text is read and classified once, on the first call, and that result is returned from then on.
 */
package com.zensario.base.tool.code;

/**
 * Pseudo token, not active in chain of tokens
 */
final class ScriptTagDetector {

    private final Token token;
    private Language language;
    private String text;

    ScriptTagDetector(Token token) {
        this.token = token;
    }

    final Language detectLanguage() {
        if (text == null) {
            text = token.getText();
            if (text.startsWith("&lt;script")) {
                language = Language.JAVASCRIPT;
            } else if (text.startsWith("&lt;style")) {
                language = Language.CSS;
            } else if (text.startsWith("&lt;%")) {
                language = Language.JAVA;
            }
        }
        return language;
    }
}
