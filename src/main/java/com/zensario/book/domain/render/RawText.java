package com.zensario.book.domain.render;

/**
 * A label resolved for a reference link, already stripped of markup; toString gives the text.
 */
public final class RawText {

    private final String text;

    /**
     * Kept as given; a null text makes toString return null.
     */
    public RawText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
