/*
 * Immutable outcome of one translator call: either the translated text or a provider's error
 * message flagged as an error. toString returns the text, prefixed with "[ERROR]" for errors.
 */
package com.zensario.translate.domain;

public final class TranslationResult {

    private final String text;

    private final boolean error;

    public TranslationResult(String text) {
        this(text, false);
    }

    public TranslationResult(String text, boolean error) {
        this.text = text;
        this.error = error;
    }

    public final boolean isError() {
        return error;
    }

    @Override
    public final String toString() {
        return error ? "[ERROR]" + text : text;
    }
}
