/*
 * Thrown when the font registry has no family for a face name. The message embeds the cache key,
 * for example "cannot_find_font(Arial+bold)", while getFontName returns the bare name. Because it
 * is an IllegalArgumentException, it is unchecked.
 */
package com.zensario.pdf.syntax.font;

public final class FontNotFoundException extends IllegalArgumentException {
    private static final long serialVersionUID = -8625915414032119376L;
    private final String fontName;

    public FontNotFoundException(String name, String key) {
        super(new StringBuilder("cannot_find_font(").append(key).append(")").toString());
        this.fontName = name;
    }

    public String getFontName() {
        return this.fontName;
    }
}
