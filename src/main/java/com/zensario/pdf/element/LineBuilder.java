/*
 * Splits a paragraph's text fragments into TextLine objects that fit a given width. buildLines
 * walks the fragments in order and keeps per-fragment state (style, token, space width) in fields.
 * It tracks usedWidth against lineWidth for the open line, and startLine closes one line and opens
 * the next. Each fragment's token decides whether it becomes an image, page label, badge, two-part
 * label, unbroken text or a run of words. Words go through addWord, which works with hyphenateWord
 * and splitWord to wrap them across lines, and right or center alignment is applied to every line
 * at the end.
 */
package com.zensario.pdf.element;

import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.component.FloatArea;
import com.zensario.pdf.component.step.StepNumberDecoration;
import com.zensario.pdf.component.footnote.FootnoteText;
import com.zensario.pdf.component.index.IndexException;
import com.zensario.pdf.component.visibility.VisibilityElement;
import com.zensario.pdf.element.token.ImageSize;
import com.zensario.pdf.element.token.Marker;
import com.zensario.pdf.element.token.NamedFont;
import com.zensario.pdf.element.token.Newline;
import com.zensario.pdf.element.token.Rest;
import com.zensario.pdf.element.token.Wrapper;
import com.zensario.pdf.hyphenation.HyphenationResult;
import com.zensario.pdf.hyphenation.Hyphenator;
import com.zensario.pdf.hyphenation.HyphenatorRegistry;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper used by {@link Paragraph} to split text fragments into {@link TextLine} instances.
 *
 * Instances of this class open and close lines, add text, images, labels and spaces to them,
 * and apply hyphenation, word splitting and text alignment.
 *
 * @see Paragraph#layoutLines(float)
 * @see TextLine
 */
final class LineBuilder {

    private final Paragraph paragraph;
    private List<TextLine> lines;
    private TextLine currentLine;
    private final float width;
    /**
     * Width available on the open line; equals width unless startLine narrowed it with the float
     * area's shiftIfOverlaps.
     */
    private float lineWidth;
    /**
     * Width already taken on the open line; startLine resets it, and every fit test compares it
     * plus the new width strictly below lineWidth.
     */
    private float usedWidth;
    private final String alignment;
    private ComputedStyle style;
    /**
     * Marker of the fragment being processed; after the line handling it is set to null for
     * IndexException and FootnoteText, so their text goes down the plain word path.
     */
    private Marker token;
    private float spaceWidth;
    /**
     * Loaded on first use by getHyphenator and reused for the rest of this builder.
     */
    private Hyphenator hyphenator;
    /**
     * Float area of the paragraph's layout; stays null when the paragraph has no layout, and then
     * every line gets the full width.
     */
    private FloatArea lineSpacing;

    LineBuilder(Paragraph paragraph, float maxWidth) {
        this.paragraph = paragraph;
        DocumentFlow layout;
        if ((layout = paragraph.getLayout()) != null) {
            lineSpacing = layout.getFloatArea();
        }
        this.width = maxWidth;
        // Read once; buildLines, startLine and addWord compare it with the strings "right",
        // "center" and "justify".
        alignment = paragraph.getStyle().getTextAlign();
    }

    /**
     * Generates text lines.
     *
     * @return List of text lines.
     */
    final List<TextLine> buildLines() {
        List<TextFragment> items;
        // With no fragments the result is an empty list, and no line is ever opened.
        if ((items = paragraph.getItems()).isEmpty()) {
            return Collections.emptyList();
        }

        lines = new ArrayList<TextLine>();

        for (TextFragment fragment : items) {
            style = fragment.getStyle();
            token = fragment.getFontFallback();
            spaceWidth = style.getWordSpacing();

            if (fragment.isStartsNewLine()) {
                // Passing true keeps startLine from justifying the line that this explicit break
                // closes.
                startLine(true);

                // A size of one means the line just opened is the paragraph's first, so
                // text-indent applies only there and counts toward usedWidth.
                if (lines.size() == 1) {
                    float indent;
                    if ((indent = paragraph.getStyle().getTextIndent()) != 0) {
                        currentLine.addIndent(indent);
                        usedWidth += indent;
                    }
                }
            } else {
                if (currentLine == null) {
                    // The first line is opened lazily; later fragments that continue a line add a
                    // segment carrying their own style and token.
                    startLine(false);
                }
                currentLine.addSegment(style, token);
            }

            if (token instanceof IndexException || token instanceof FootnoteText) {
                token = null;
            }

            // isJustified is true for every alignment except right and center. With outside
            // numbering the line gets a negative space, for example numbering width 20 and
            // numbering text indent 5 on an unnumbered style give an offset of -25, which also
            // lowers usedWidth by 25.
            if (isJustified() && fragment.isStartsNewLine() && fragment.getFontFallback() == Rest.REST) {
                float offset = 0;
                if (style.isNumberingOutside()) {
                    offset = 0 - (style.isNumbered() ? style.measureText(fragment.getText()) : style.getNumberingWidth()) - style.getNumberingTextIndent();
                }

                if (offset != 0) {
                    currentLine.addSpace(offset);
                    usedWidth += offset;
                }
            }

            boolean imageSized;
            // The image path runs for an ImageSize token or for a Wrapper that carries a size.
            if ((imageSized = token instanceof ImageSize) || token instanceof Wrapper && ((Wrapper) token).hasSize()) {
                ImageElement image;
                image = style.getFontRegistry().resolveImage(fragment.getText());

                ImageSize size = imageSized ? (ImageSize) token : token instanceof Wrapper ? ((Wrapper) token).getSize() : null;
                ImageElement usedSize;

                // A missing or non-positive requested size keeps the image at its natural width.
                if (size == null || !size.hasPositiveSize()) {
                    usedSize = image;
                } else {
                    float scale;
                    // The requested width is read as CSS pixels and turned into points (72/96),
                    // then divided by the image width; 96 px on a 72 wide image gives scale 1.
                    scale = size.getWidth() * 72.0F / 96.0F / image.getWidth();
                    usedSize = new ScaledElement(image, scale);
                }

                float usedWidth;
                // The image is added only when it fits strictly inside the remaining width.
                if ((usedWidth = usedSize.getWidth()) + this.usedWidth < lineWidth) {
                    currentLine.addChunk(usedSize);
                    this.usedWidth += usedWidth;
                } else {
                    // A new line is opened only when the current one already holds something, so
                    // an image never leaves an empty line behind.
                    if (this.usedWidth > 0) {
                        startLine(false);
                    }

                    // An image wider than the whole line is scaled from its natural width to fill
                    // the line, for example 400 wide on a 300 line gives scale 0.75, and usedWidth
                    // is then set to the full line width.
                    if (lineWidth < usedWidth) {
                        currentLine.addChunk(new ScaledElement(image, lineWidth / image.getWidth()));
                        this.usedWidth = lineWidth;
                    } else {
                        currentLine.addChunk(usedSize);
                        this.usedWidth = usedWidth;
                    }
                }
            } else if (token instanceof VisibilityElement) {
                // The label's style is set before its width is read, because the fit test below
                // depends on it.
                PageLabelElement label = new PageLabelElement(fragment.getText(), (VisibilityElement) fragment
                        .getFontFallback());

                label.setStyle(style);
                float width;
                if ((width = label.getWidth()) + usedWidth < lineWidth) {
                    currentLine.addPart(label);
                    usedWidth += width;
                } else {
                    // Labels and badges moved to a new line add their width to the new line's usedWidth.
                    startLine(false);
                    currentLine.addPart(label);
                    usedWidth += width;
                }
            } else if (token instanceof StepNumberDecoration) {
                Badge badge;
                float badgeWidth;
                // Unlike images, a badge that does not fit always opens a new line, even when the
                // current line is empty.
                if ((badgeWidth = (badge = new Badge(fragment.getText())).getWidth()) + usedWidth < lineWidth) {
                    currentLine.addPart(badge);
                    usedWidth += badgeWidth;
                } else {
                    startLine(false);
                    currentLine.addPart(badge);
                    usedWidth += badgeWidth;
                }
            } else if (findWord() != null) {
                NamedFont item;
                item = findWord();

                TwoPartLabel tag;
                float tagWidth;
                if ((tagWidth = (tag = new TwoPartLabel(fragment.getText(), item.getText(), style, item
                        .getFont())).getWidth()) + usedWidth < lineWidth) {
                    currentLine.addPart(tag);
                    usedWidth += tagWidth;
                } else {
                    // As with images, a line is opened only when the current one is not empty, and
                    // usedWidth is then set to the label's width.
                    if (usedWidth > 0) {
                        startLine(false);
                    }
                    currentLine.addPart(tag);
                    usedWidth = tagWidth;
                }
            } else if (token == Newline.NEWLINE) {
                // Text after a Newline token is added whole with its measured width, without any
                // fit test.
                String text = fragment.getText();
                float width = style.measureText(text);

                currentLine.addTextFragment(text, width);
                usedWidth += width;
            } else {
                // Text is split only on ' '. A word is flushed at the first space of a run, and
                // each space adds spaceWidth to usedWidth at once. The run goes onto the line as
                // one fixed element only when the next word starts or the text ends. For "ab  c":
                // addWord("ab"), then addFixed(spaceWidth, 2), then addWord("c").
                String worlds;
                if ((worlds = fragment.getText()) != null) {
                    StringBuilder buffer = new StringBuilder();
                    int spacesCount = 0;
                    for (int i = 0; i < worlds.length(); i++) {
                        char ch;
                        if ((ch = worlds.charAt(i)) == ' ') {
                            if (spacesCount == 0 && buffer.length() > 0) {
                                addWord(buffer.toString());
                                buffer.setLength(0);
                            }
                            spacesCount++;
                            usedWidth += spaceWidth;
                        } else {
                            if (spacesCount > 0) {
                                currentLine.addFixed(spaceWidth, spacesCount);
                                spacesCount = 0;
                            }
                            buffer.append(ch);
                        }
                    }

                    if (buffer.length() > 0) {
                        addWord(buffer.toString());
                    } else if (spacesCount > 0) {
                        currentLine.addFixed(spaceWidth, spacesCount);
                    }
                }
            }

            // After the content, numbered lines starting with Rest.REST get the numbering text
            // indent as a space. In the justified, outside, unnumbered case the gap between the
            // numbering width and the measured text is added too: width 20, text 12 and indent 5
            // give 13. Only positive offsets are added.
            if (fragment.isStartsNewLine() && fragment.getFontFallback() == Rest.REST) {
                float offset = style.getNumberingTextIndent();
                if (isJustified() && style.isNumberingOutside() && !style.isNumbered()) {
                    offset += style.getNumberingWidth() - style.measureText(fragment.getText());
                }

                if (offset > 0) {
                    usedWidth += offset;
                    currentLine.addSpace(offset);
                }
            }
        }

        // Justification was applied in startLine to each line closed by wrapping, so the last line
        // and lines closed by explicit breaks stay unjustified. Right and center alignment are
        // applied here to every line instead.
        if (alignment.equals("right")) {
            for (TextLine line : lines) {
                line.alignRight();
            }
        } else if (alignment.equals("center")) {
            for (TextLine line : lines) {
                line.alignCenter();
            }
        }

        return lines;
    }

    /**
     * prepend is true only for explicit breaks, and only wrapped lines are justified when they
     * close.
     */
    private void startLine(boolean prepend) {
        if (!prepend && currentLine != null && alignment.equals("justify")) {
            currentLine.justify();
        }
        usedWidth = 0;
        lineWidth = width;

        // While the float area covers the cursor, an isLeft area keeps the full line width and
        // pushes content right with a leading space from widthIfInside. Any other area shrinks
        // lineWidth through shiftIfOverlaps.
        if (lineSpacing != null && lineSpacing.isCursorInside()) {
            if (lineSpacing.isLeft()) {
                currentLine = new TextLine(lineWidth);
                currentLine.addSegment(style, token);
                float shift;
                shift = lineSpacing.widthIfInside(lines);
                currentLine.addSpace(shift);
                usedWidth = shift;
            } else {
                lineWidth = lineSpacing.shiftIfOverlaps(lines, width);
                currentLine = new TextLine(lineWidth);
                currentLine.addSegment(style, token);
            }
        } else {
            currentLine = new TextLine(lineWidth);
            // Each new line starts with a segment for the current style and token, so content
            // added later inherits them.
            currentLine.addSegment(style, token);
        }

        // The open line is added at once, so lines.size() always counts it.
        lines.add(currentLine);
    }

    private NamedFont findWord() {
        if (token instanceof NamedFont) {
            return (NamedFont) token;
        }

        if (token instanceof Wrapper) {
            Marker item;
            if ((item = ((Wrapper) token).getElement()) instanceof NamedFont) {
                return (NamedFont) item;
            }
            return null;
        }

        return null;
    }

    /**
     * Processes single word.
     * <p>
     * If there is insufficient space on the current line to fit the whole word, the word is
     * hyphenated (justified text with hyphenation enabled), moved to the next line, or split.
     * </p>
     *
     * @param text processed text
     */
    private void addWord(String text) {
        float width = style.measureText(text);
        // Strict comparison: a word exactly filling the remaining width does not count as fitting.
        if (usedWidth + width < lineWidth) {
            currentLine.addGlyphs(text, width);
            this.usedWidth += width;
            return;
        }

        ComputedStyle paragraphStyle = paragraph.getStyle();

        // The word wraps whole to a new line and is retried when all of these hold: it is narrower
        // than a full line, alignment is not justify, and word-break is off. For example lineWidth
        // 100, usedWidth 70, a 40 wide word and left alignment put the word at the start of the
        // next line.
        if ((!(width > lineWidth)) && ((alignment.equals("justify")) ? (false) : (width < lineWidth)) && (!paragraphStyle
                .isWordBreakEnabled())) {

            startLine(false);
            addWord(text);
        } else {
            // In justified text, a word that fits a full line is hyphenated if enabled. Otherwise,
            // with word-break off, it wraps, and it is split on the new line only when it equals
            // the line width.
            if (!(width > lineWidth) && alignment.equals("justify")) {
                if (paragraphStyle.isHyphenated()) {
                    hyphenateWord(text);
                    return;
                }

                if ((!paragraphStyle.isWordBreakEnabled())) {
                    startLine(false);

                    if (width < lineWidth) {
                        addWord(text);
                    } else {
                        splitWord(text);
                    }
                    return;
                }
            }

            // Reached for words wider than the line, for word-break enabled, or for non-justified
            // words exactly as wide as the line; the split starts at the current position.
            splitWord(text);
        }
    }

    private void hyphenateWord(String word) {
        String curr = word;
        Hyphenator hyphenator;
        hyphenator = getHyphenator();

        boolean hyphenable;
        // Break positions are tried from the last to the first, so the longest prefix that fits
        // wins.
        if (hyphenable = Hyphenator.isHyphenatable(word)) {
            HyphenationResult result;
            if ((result = hyphenator.hyphenate(word)) != null && result.positionCount() != 0) {
                int cnt;
                for (int i = (cnt = result.positionCount()) - 1; i >= 0; i--) {
                    String first = result.prefix(i);
                    String second;
                    // A position is taken only if the suffix keeps more than one character and the
                    // prefix fits the remaining width.
                    if ((second = result.suffix(i)).length() > 1 && usedWidth + style.measureText(first) < lineWidth) {
                        // Prefixes of three characters or fewer are not placed. A hyphen is
                        // appended unless the prefix already ends in '-' or a right single
                        // quotation mark.
                        if (first.length() > 3) {
                            char last;
                            if ((last = first.charAt(first.length() - 1)) != '-' && last != '\u2019') {
                                first += "-";
                            }
                            currentLine.addGlyphs(first, style.measureText(first));
                            curr = second;
                        }

                        // If nothing was placed and the line is empty, wrapping would not help, so
                        // the word is split by characters instead.
                        if (curr.equals(word) && usedWidth == 0) {
                            splitWord(curr);
                            return;
                        }

                        startLine(false);
                        addWord(curr);
                        return;
                    }
                }

                // No position fit, so the whole word moves to a new line.
                startLine(false);
                addWord(curr);
                return;
            }
        }

        // Fallback for words the hyphenator cannot handle: character widths are added to usedWidth
        // until the line overflows.
        for (int i = 0; i < curr.length(); i++) {
            char ch = curr.charAt(i);
            usedWidth += style.getCharWidth(ch);
            if (usedWidth > lineWidth) {
                // An overflow within the first four characters of a word that fits a full line
                // places nothing and moves the whole word to the next line.
                if ((i <= 3 && (style.measureText(curr) <= lineWidth))) {
                } else if (i == 0) {
                    String part;
                    // At index zero the word is wider than the line, so one character is placed,
                    // followed by a hyphen when hyphenable and that character is an ASCII letter.
                    part = curr.substring(0, 1) + (hyphenable ? endsWithLetter(curr.substring(0, 1)) ? "-" : "" : "");
                    currentLine.addGlyphs(part, style.measureText(part));
                    curr = curr.substring(1);
                } else {
                    String part;
                    // The break goes one character before the overflow. If overflow occurs at i =
                    // 6, indices 0 to 4 stay on this line and the rest starts at index 5. A hyphen
                    // is added only between two ASCII letters.
                    part = curr.substring(0, i - 1) + ((hyphenable && endsWithLetter(curr.substring(0, i - 1)) && AppUtils
                            .isAsciiLetter(curr.substring(i - 1, i).charAt(0))) ? "-" : "");
                    currentLine.addGlyphs(part, style.measureText(part));
                    curr = curr.substring(Math.max(0, i - 1));
                }
                startLine(false);
                addWord(curr);
                return;
            }
        }
    }

    private Hyphenator getHyphenator() {
        if (hyphenator == null) {
            // The hyphenator depends on the locale of the current NumberingContext at first use.
            hyphenator = HyphenatorRegistry.get(NumberingContext.currentContext().getLocale());
        }
        return hyphenator;
    }

    private static boolean endsWithLetter(String value) {
        // An empty string has no last letter, so no hyphen follows it.
        if (value.isEmpty()) {
            return false;
        }

        return AppUtils.isAsciiLetter(value.charAt(value.length() - 1));
    }

    private void splitWord(String text) {
        int len;
        len = text.length();

        // Character widths accumulate in usedWidth until the first character that overflows the
        // line.
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            float chWidth;
            chWidth = style.getCharWidth(ch);
            usedWidth += chWidth;
            if (usedWidth > lineWidth) {
                // Trailing sentence punctuation is kept with the word on this line, even though it
                // overflows.
                if (i == len - 1 && isSentenceEnd(ch)) {
                    currentLine.addGlyphs(text, style.measureText(text));
                    return;
                }

                // An opening mark just before the overflow moves to the next line with the text it
                // opens, for example "(abc" overflowing at 'a' breaks before '('.
                if (i != 0 && isOpeningMark(text.charAt(i - 1), text, i - 1)) {
                    i--;
                } else {
                    // A closing mark that overflows stays on this line, unless it is the last
                    // character.
                    if (i != 0 && isClosingMark(ch) && i < len - 1) {
                        i++;
                    } else if (i == 0) {
                        // When even the first character is wider than a line, it is placed alone
                        // so each call makes progress; otherwise an empty prefix sends the whole
                        // text to the next line.
                        if (chWidth > lineWidth) {
                            i = 1;
                        }
                    }
                }

                String prefix = text.substring(0, i);
                currentLine.addGlyphs(prefix, style.measureText(prefix));
                startLine(false);
                addWord(text.substring(i));
                return;
            }
        }
        // No overflow happened, so the whole text stays on this line.
        currentLine.addGlyphs(text, style.measureText(text));

    }

    private static boolean isSentenceEnd(char ch) {
        switch (ch) {
            case ',':
            case '.':
            case '?':
            case '!':
            case ':':
            case ';':
            case '\uFF0C':
            case '\u3002':
            case '\uFF1A':
            case '\uFF1F':
                return true;
            default:
                return false;
        }
    }

    /**
     * A straight quote counts as opening only when the same quote does not appear earlier in the
     * text, so in a"b"c the quote at index 3 is treated as closing.
     */
    private static boolean isOpeningMark(char ch, String text, int index) {
        switch (ch) {
            case '\u2018':
            case '\u201C':
            case '<':
            case '[':
            case '(':
                return true;
            case '\"':
            case '\'':
                for (int i = index - 1; i >= 0; i--) {
                    if (ch == text.charAt(i)) {
                        return false;
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Straight quotes appear here as well, but splitWord tests the previous character as an
     * opening mark first.
     */
    private static boolean isClosingMark(char ch) {
        switch (ch) {
            case '\"':
            case '\'':
            case '\u2019':
            case '\u201D':
            case '>':
            case ']':
            case ')':
                return true;
            default:
                return false;
        }
    }

    private boolean isJustified() {
        // Any alignment other than right or center, including left, counts as justified for the
        // numbering offsets.
        if (!alignment.equals("right") && !alignment.equals("center")) {
            return true;
        }

        return false;
    }
}
