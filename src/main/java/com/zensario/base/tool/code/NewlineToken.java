package com.zensario.base.tool.code;

/**
 * NewlineToken class. Represent a newline char.
 */
final class NewlineToken extends Token {
    /**
     * Wraps token rendered into HTML Always return "\n"
     */
    @Override
    String toHtml() {
        // The newline is emitted bare so that lines break the same way in the HTML.
        return "\n";
    }
}
