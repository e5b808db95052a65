package com.zensario.pdf.element;

import com.zensario.pdf.component.footnote.FootnoteText;
import com.zensario.pdf.element.token.Marker;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.theme.numbering.NumberingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An ordered sequence of {@link Line} segments that together form one
 * horizontal row of text.
 *
 * <p>Once all segments have been added the line can be justified, aligned
 * right or centered within its width.</p>
 *
 * <p>An optional {@link FootnoteText footnote} may be attached to the line.</p>
 */
public final class TextLine {

    /** The target width (in points) of the line after justification. */
    private final float width;

    /** Largest line height among the styles of the added segments. */
    private float ascent;
    /** Largest height among the added image elements. */
    private float descent;
    private final List<Line> segments = new ArrayList<>();
    private float spacing;
    private boolean hasBreakOffset;
    private FootnoteText annotation;

    /**
     * Creates an empty line with the given point width.
     *
     * @param width available horizontal space in points
     */
    TextLine(float width) { this.width = width; }

    /**
     * Computes the total width of all segments in this line.
     *
     * @return summed raw width in points (no justification spacing)
     */
    public final float totalWidth() {
        float total = 0.0f;
        for (Line segment : segments) {
            total += segment.getWidth();
        }
        return total;
    }

    /**
     * Returns the effective height of this line: the image height plus three
     * points when it exceeds the largest line height, else the line height.
     *
     * @return line height in points
     */
    public final float ascentHeight() { return descent > ascent ? descent + 3.0f : ascent; }

    /**
     * Returns the maximum font size among all styled segments on this line.
     *
     * @return maximum font size in points, or {@code 0.0} if no text segments
     */
    public final float maxAscent() {
        float max = 0.0f;
        for (Line segment : segments) {
            max = Math.max(max, segment.getContext().getFontSize());
        }
        return max;
    }

    /** @return {@code true} when a non-zero inter-character spacing value has been set */
    public final boolean hasSpacing() { return spacing != 0.0f; }

    /** @return the spacing set by justification, or 0 */
    public final float getSpacing() { return spacing; }

    /**
     * Returns the largest ascent among all segment styles, raised when an
     * image element has been added to the line.
     *
     * @return maximum ascent in points
     */
    public final float getMaxExtent() {
        float max = 0.0f;
        for (Line segment : segments) {
            max = Math.max(max, segment.getContext().getAscent());
        }
        if (hasBreakOffset) {
            // Images lift the ascent by half the image height minus 2; a 20pt image adds 8pt.
            max += descent / 2.0f - 2.0f;
        }
        return max;
    }

    /**
     * Returns the smallest descent (depth below baseline) among all text
     * segments.
     *
     * @return minimum descent in points, at most 0
     */
    public final float getMinDescent() {
        float min = 0.0f;
        for (Line segment : segments) {
            min = Math.min(min, segment.getContext().getDescent());
        }
        return min;
    }

    /** @return {@code true} when the image height exceeds the line height */
    public final boolean hasOverhang() { return descent > ascent; }

    /** @return half of the gap between image height and line height */
    public final float getHalfOverhang() { return (descent - ascent) / 2.0f; }

    /** @return {@code true} when the image height exceeds the line height */
    public final boolean hasExcess() { return descent > ascent; }

    /** @return half of the gap between image height and line height */
    public final float getHalfExcess() { return (descent - ascent) / 2.0f; }

    // -------------------------------------------------------------------------
    // Segment management
    // -------------------------------------------------------------------------

    /**
     * Appends a new {@link Line} segment with the given style and marker.
     *
     * @param style  the computed style for this segment
     * @param marker the marker element controlling its content type
     */
    final void addSegment(ComputedStyle style, Marker marker) {
        // ascent holds the tallest line height among the segments and descent the tallest image;
        // the names do not match that use.
        ascent = Math.max(style.getLineHeight(), ascent);
        segments.add(new Line(style, marker));
    }

    /** @return the live list of styled segments */
    public final List<Line> getSegments() { return segments; }

    // -------------------------------------------------------------------------
    // Element helpers
    // -------------------------------------------------------------------------

    /** Appends a {@link SpacerElement} of the given width to the last segment. */
    final void addSpace(float width) { addPart(new SpacerElement(width)); }

    /** Appends a {@link FixedSpacerElement} of the given width to the last segment. */
    final void addIndent(float width) { addPart(new FixedSpacerElement(width)); }

    /** Appends a {@link RepeatedSpace} to the last segment. */
    final void addFixed(float width, int length) {
        addPart(new RepeatedSpace(width, length));
    }

    /** Appends a plain text run with the given raw width. */
    final void addTextFragment(String text, float width) {
        addPart(new TextRun(text, width));
    }

    /** Appends an {@link LineItem} to the last active segment. */
    final void addPart(LineItem element) {
        if (segments.isEmpty()) {
            // Parts are always added to the newest segment, so addSegment has to be called before
            // any add method.
            throw new IllegalStateException("phrase_cannot_be_empty");
        }
        segments.get(segments.size() - 1).addItem(element);
    }

    /** Appends an image element and records its height for this line. */
    final void addChunk(ImageElement image) {
        // Registers the image with this line before its height is recorded.
        image.setHeightLimit(this);
        hasBreakOffset = true;
        descent = Math.max(image.getImageHeight(), descent);
        addPart(image);
    }

    /** Appends a {@link SpacedTextElement} to the last segment. */
    final void addGlyphs(String text, float width) {
        addPart(new SpacedTextElement(text, width));
    }

    // -------------------------------------------------------------------------
    // Justification
    // -------------------------------------------------------------------------

    /**
     * Expands this line to exactly fill the configured width.
     *
     * <p>Strategy depends on the active locale:</p>
     * <ul>
     *   <li><b>Japanese and Chinese</b> ({@code ja}, {@code zh}): spread the
     *       extra width over every character.</li>
     *   <li><b>All other locales</b>: stretch only the inter-word
     *       space elements.</li>
     * </ul>
     *
     * <p>If there are no stretchable spaces, the extra width is spread over
     * every character instead.</p>
     */
    public final void justify() {
        int lineCount = segments.size();
        Locale locale;
        boolean nonCjk = false;

        // trim trailing space from the last segment
        if (lineCount > 0) {
            Line last = segments.get(lineCount - 1);
            // The trailing space is removed first so the line end does not count as a gap to
            // stretch.
            last.trimTrailing();
        }

        // Japanese and Chinese have no word spaces, so their lines spread
        // the extra width over every character instead.
        NumberingContext numberingContext;
        if ((locale = (numberingContext = NumberingContext.currentContext()).getLocale()) == null) {
            nonCjk = true;
        } else {
            // A null locale counts as non-CJK; Korean uses word-space stretching, as its text has
            // spaces.
            nonCjk = !"ja".equals(locale.getLanguage()) && !"zh".equals(locale.getLanguage());
        }

        if (nonCjk) {
            float totalWidth = 0.0f;
            int stretchableSpaces = 0;
            for (int i = 0; i < lineCount; i++) {
                Line line = segments.get(i);
                totalWidth += line.measureWidth(false);
                // Only the last segment is told it is last, so it can leave out a final space when
                // counting.
                stretchableSpaces += line.countSpaces(i == lineCount - 1);
            }
            if (stretchableSpaces <= 0) {
                // no inter-word spaces — fall through to uniform spacing
                distributeExtra();
            } else {
                // distribute remaining width evenly across inter-word gaps
                float interWordSpace = (width - totalWidth) / stretchableSpaces;
                for (Line line : segments) {
                    Line nonCjkLine = line;
                    nonCjkLine.stretchSpaces(interWordSpace);
                }
            }
        } else {
            // Japanese and Chinese: evenly boost all characters
            distributeExtra();
        }
    }

    /**
     * Alternative justification strategy: give every justifiable position an
     * equal share of the remaining width.  Used for Japanese and Chinese and
     * whenever a line has no stretchable spaces.
     */
    private void distributeExtra() {
        float totalWidth = 0.0f;
        for (Line line : segments) {
            totalWidth += line.measureWidth(true);
        }

        int segmentCount;
        // With one or no justifiable positions, spacing stays unchanged and the line is left
        // unjustified.
        if ((segmentCount = countJustifiable()) > 1) {
            spacing = (width - totalWidth) / segmentCount;
            for (Line line : segments) {
                for (LineItem element : line.getItems()) {
                    element.stretch(spacing);
                }
            }
        }
    }

    /**
     * Sums the justifiable positions reported by each segment.
     *
     * @return total number of positions available for spacing expansion
     */
    private int countJustifiable() {
        int total = 0;
        for (Line line : segments) {
            total += line.getLength();
        }
        return total;
    }

    // -------------------------------------------------------------------------
    // Alignment
    // -------------------------------------------------------------------------

    /**
     * Right-aligns all text in this line by shifting the first segment to the
     * right so that the line's right edge aligns with the paragraph's right edge.
     */
    final void alignRight() {
        if (segments.isEmpty()) return;
        int lastIndex = segments.size();
        Line last = segments.get(lastIndex - 1);
        last.trimTrailing();

        float totalWidth = totalWidth();
        float gap = width - totalWidth;
        if (gap > 0.0f) {
            Line first = segments.get(0);
            // Shifts the whole line by indenting its first segment; an overfull line is left
            // unchanged.
            first.indent(gap);
        }
    }

    /**
     * Center-aligns all text by splitting the leftover space equally between
     * the left and right edges of the paragraph.
     */
    final void alignCenter() {
        if (segments.isEmpty()) return;
        float totalWidth = totalWidth();
        float gap = width - totalWidth;
        if (gap > 0.0f) {
            Line first = segments.get(0);
            // Unlike alignRight, the trailing space is not trimmed first, so it is counted in the
            // centring width.
            first.indent(gap / 2.0f);
        }
    }

    /** @return the footnote annotation attached to this line, or {@code null} */
    public final FootnoteText getAnnotation() { return annotation; }
    /** @return {@code true} when a footnote annotation is attached */
    public final boolean hasAnnotation() { return annotation != null; }
    /** Attaches a footnote annotation to this line. */
    public final void setAnnotation(FootnoteText annotation) { this.annotation = annotation; }

    /**
     * Returns the plain-text content of all segments concatenated together.
     *
     * @return concatenation of each segment's string representation
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        for (Line line : segments) {
            builder.append(line);
        }
        return builder.toString();
    }
}
