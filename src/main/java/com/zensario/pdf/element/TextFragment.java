package com.zensario.pdf.element;

import com.zensario.pdf.component.link.LinkMarker;
import com.zensario.pdf.element.token.Marker;
import com.zensario.pdf.element.token.Wrapper;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleOverlay;
import com.zensario.pdf.syntax.font.PdfFont;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of text in one style, as converted from HTML, with the marker that gives it a special
 * meaning (link, image size, footnote, index mark, ...); the fragment may start a new line.
 */
public final class TextFragment {

    private final String text;
    private final ComputedStyle style;
    private final boolean startsNewLine;
    private Marker marker;

    public TextFragment(String text, ComputedStyle style, boolean startsNewLine) {
        this(text, style, startsNewLine, null);
    }

    public TextFragment(String text, ComputedStyle style, boolean startsNewLine, Marker marker) {
        this.text = text;
        this.style = style;
        this.startsNewLine = startsNewLine;
        this.marker = marker;
    }

    public String getText() {
        return text;
    }

    public ComputedStyle getStyle() {
        return style;
    }

    public boolean isStartsNewLine() {
        return startsNewLine;
    }

    /** The marker of this fragment, or null for plain text. */
    public Marker getFontFallback() {
        return marker;
    }

    /** Puts the fragment inside a link: a plain fragment becomes the link, a marked one is wrapped. */
    public void setLinkAnnotation(LinkMarker link) {
        if (link == null) {
            return;
        }
        // Wrapping keeps the earlier marker as well as the link, so neither meaning is lost.
        marker = marker == null ? link : new Wrapper(marker, link);
    }

    /**
     * Splits the text where the font that has the glyphs changes: the style's font first, then
     * its fallbacks in order. Runs in a fallback font get an overlay style using that font.
     */
    public List<TextFragment> splitByFont() {
        List<TextFragment> result = new ArrayList<>();
        PdfFont primary;
        // Without text, a style or fallback fonts there is nothing to split, and the list holds
        // this fragment itself. primary is assigned only after the text and style checks pass.
        if (text == null || text.isEmpty() || style == null || !(primary = style.getFont()).hasFallbacks()) {
            result.add(this);
            return result;
        }
        StringBuilder run = new StringBuilder();
        PdfFont runFont = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            PdfFont font = fontFor(primary, c, runFont);
            // A change of font closes the current run; the first character only opens one.
            if (runFont != null && font != runFont) {
                // result.isEmpty() is true only for the first part, the one part that may keep
                // startsNewLine.
                result.add(part(run.toString(), runFont, primary, result.isEmpty()));
                run.setLength(0);
            }
            runFont = font;
            run.append(c);
        }
        // The last run is always added. The text is non-empty here, so the run holds at least one
        // character.
        result.add(part(run.toString(), runFont, primary, result.isEmpty()));
        return result;
    }

    /** Splits the text after each space, so that a line can break between words. */
    public List<TextFragment> splitByWord() {
        List<TextFragment> result = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            result.add(this);
            return result;
        }
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            // Cuts after the last whitespace of a whitespace run, so "a  b" gives "a  " and "b".
            // Leading whitespace becomes a fragment of its own.
            if (Character.isWhitespace(text.charAt(i)) && (i + 1 == text.length() || !Character.isWhitespace(text.charAt(i + 1)))) {
                // Only the part at offset 0 keeps startsNewLine; every part keeps the style and
                // marker.
                result.add(new TextFragment(text.substring(start, i + 1), style, startsNewLine && start == 0, marker));
                start = i + 1;
            }
        }
        // Text that does not end in whitespace leaves its last word here.
        if (start < text.length()) {
            result.add(new TextFragment(text.substring(start), style, startsNewLine && start == 0, marker));
        }
        return result;
    }

    // A character no font has stays in the current run (or the primary font).
    private static PdfFont fontFor(PdfFont primary, char c, PdfFont current) {
        // Whitespace stays in the running font so spaces do not split runs; at the start it is
        // looked up like any other character.
        if (Character.isWhitespace(c) && current != null) {
            return current;
        }
        if (primary.hasGlyph(c)) {
            return primary;
        }
        for (PdfFont fallback : primary.getFallbacks()) {
            if (fallback.hasGlyph(c)) {
                return fallback;
            }
        }
        return current == null ? primary : current;
    }

    private TextFragment part(String partText, PdfFont font, PdfFont primary, boolean first) {
        ComputedStyle partStyle = style;
        // Parts in the primary font share the original style; only fallback parts get an overlay.
        if (font != primary) {
            StyleOverlay overlay = new StyleOverlay(style);
            overlay.setFontFamily(font);
            partStyle = overlay;
        }
        return new TextFragment(partText, partStyle, startsNewLine && first, marker);
    }

    @Override
    public String toString() {
        return text;
    }
}
