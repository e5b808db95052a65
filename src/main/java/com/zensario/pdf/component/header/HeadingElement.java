/*
 * Renders a heading from a text template in two steps. prepare puts the document title in place of
 * the literal "$${title}" placeholder, runs the optional replacer and stores the result as a
 * HeadingTemplate. draw, called per page, fills in placeholders from the page label and the
 * outline entries found on that page. It lays the text out as a paragraph inside the style's
 * padding and writes it line by line through the page's path content writer. Finally it extends to
 * any fixed height and paints the style's borders around the resulting box. Without non-blank
 * content the template stays null and draw renders empty text.
 */
package com.zensario.pdf.component.header;

import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.TextReplacer;
import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.PdfUtils;
import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.component.block.BorderPainter;
import com.zensario.pdf.component.block.BoxModel;
import com.zensario.pdf.element.Line;
import com.zensario.pdf.element.LineItem;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.element.SpacedTextElement;
import com.zensario.pdf.element.TextLine;
import com.zensario.pdf.element.TextRun;
import com.zensario.pdf.element.TwoPartLabel;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.content.ContentWriter;
import com.zensario.pdf.syntax.content.TextWriter;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.pdf.syntax.interactive.OutlineEntry;
import com.zensario.pdf.syntax.interactive.OutlineType;
import com.zensario.theme.Border;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

class HeadingElement extends LayoutItem {
    private static final Logger LOG = Logger.getLogger(HeadingElement.class.getName());

    /**
     * Keys are quoted regex patterns, not raw placeholders, because resolveText passes them to
     * replaceAll. HashMap iteration order is unspecified, so the order in which the four types are
     * replaced is not fixed.
     */
    private static final Map<String, OutlineType> OUTLINE_TYPES = new HashMap<String, OutlineType>();

    static {
        OUTLINE_TYPES.put(Pattern.quote("${part}"), OutlineType.PART);
        OUTLINE_TYPES.put(Pattern.quote("${chapter}"), OutlineType.CHAPTER);
        OUTLINE_TYPES.put(Pattern.quote("${appendix}"), OutlineType.APPENDIX);
        OUTLINE_TYPES.put(Pattern.quote("${heading}"), OutlineType.HEADING1);
    }

    private static final String PREFIX_PATTERN = Pattern.quote("${prefix}");
    private static final String POSTFIX_PATTERN = Pattern.quote("${postfix}");

    /**
     * These four fields are reassigned on every draw call and hold only that call's pen writer and
     * geometry.
     */
    private TextWriter writer;
    private float left;
    private float top;
    private float innerWidth;

    private HeadingTemplate template;

    @Override
    final void prepare() {
        String text = getItem().getContent();
        if (StringUtils.isNotBlank(text)) {
            final PdfDocumentBuilder document = getDocument();
            final String title = document.formatTitle(TextMode.PDF_TITLE);
            if (StringUtils.isNotBlank(title)) {
                // Angle brackets are escaped and newlines dropped so the title fits inline in the
                // template. quoteReplacement keeps any $ or \ in the title literal during
                // replaceAll.
                final String titleText = PdfUtils.escapeAngleBrackets(title).replace("\n", "");
                text = text.replaceAll(Pattern.quote("$${title}"), Matcher.quoteReplacement(titleText));
            }
            // The replacer is optional. A null render result keeps the text as it was, so a
            // failing decoration never blanks the heading.
            TextReplacer replacer = document.getReplacer();
            if (replacer != null) {
                final String decorated = replacer.render(text);
                if (decorated != null) {
                    text = decorated;
                }
            }
            template = new HeadingTemplate(text);
        }
    }

    @Override
    final void draw(Page page) {
        writer = page.getContentsPath();
        writer.moveBy(0, 0);

        final String text = resolveText(page);
        left = getLeftEdge(page);
        top = getTop();
        innerWidth = 0;

        final ComputedStyle style = buildStyle();

        innerWidth = getInnerWidth();
        writer.setX(left);
        writer.setY(top);

        final BoxModel box = new BoxModel();
        box.setX(left);
        box.setFirstPage(page);
        box.setY(top);

        final float paddingTop = style.getPaddingTop();
        final float paddingRight = style.getPaddingRight();
        final float paddingBottom = style.getPaddingBottom();
        final float paddingLeft = style.getPaddingLeft();

        // PDF y grows upward, so the top padding is applied as a negative y move while the left
        // padding shifts the pen right.
        if (paddingTop > 0 || paddingLeft > 0) {
            writer.moveBy(paddingLeft, -paddingTop);
        }
        // startY is taken after the top padding, so the fixed-height check below measures only the
        // text lines.
        final float startY = writer.getPenY();
        final List<TextLine> lines = new Paragraph(text, style).layoutLines(innerWidth + 1);
        final int size = lines.size();
        for (int i = 0; i < size; i++) {
            final TextLine line = lines.get(i);
            // The first line drops by its full maximum extent and each later line by its ascent
            // height. Only the last line also applies its minimum descent, at the end of the loop.
            final float extent = (i == 0 ? line.getMaxExtent() : line.ascentHeight());
            writer.moveY(-extent);
            // Each line restarts at the padded left edge, because the items of the previous line
            // advanced the pen x.
            writer.setX(left + paddingLeft);
            for (Line segment : line.getSegments()) {
                final ComputedStyle lineContext = segment.getContext();
                // A segment with vertical alignment raises its text while its items are written.
                // The rise is reset to 0 after the segment so it doesn't leak into the next one.
                if (lineContext.hasVerticalAlign()) {
                    writer.setRiseFloat(lineContext.getVerticalAlign());
                }
                for (LineItem o : segment.getItems()) {
                    if (o instanceof TextRun) {
                        // justified lines get extra character spacing, except for pre-spaced runs
                        if (line.hasSpacing() && !(o instanceof SpacedTextElement)) {
                            ((ContentWriter) writer).writeFormatted("%.2f Tc", line.getSpacing());
                        }
                        writer.showText(o.toString(), lineContext);
                        if (line.hasSpacing() && !(o instanceof SpacedTextElement)) {
                            ((ContentWriter) writer).writeFormatted("0 Tc");
                        }
                    } else if (o instanceof TwoPartLabel) {
                        ((TwoPartLabel) o).drawLabel(writer);
                    }
                    // The pen advances by each item's width whatever its type, so items of any
                    // other kind still take up their horizontal space.
                    writer.moveX(o.getWidth());
                }
                if (lineContext.hasVerticalAlign()) {
                    writer.setRise(0);
                }
            }
            if (i == size - 1) {
                writer.moveY(line.getMinDescent());
            }
        }
        // A fixed height only ever adds space. For example, with a fixed height of 40 and 28 units
        // of text, the pen moves down 12 more. Taller text is left as it is.
        if (hasFixedHeight()) {
            final float fixed = getHeight();
            final float heightDiff = fixed - (startY - writer.getPenY());
            if (heightDiff > 0) {
                writer.moveY(-heightDiff);
            }
        }
        // This step undoes the left padding and adds the bottom padding, so the pen ends at the
        // original x below the heading.
        if (paddingLeft > 0 || paddingBottom > 0) {
            writer.moveBy(-paddingLeft, -paddingBottom);
        }
        // The box runs from the top to the pen's final y, and its width includes both horizontal
        // paddings, so the borders enclose the padding.
        box.setLastPage(page);
        box.setEndOffset(writer.getPenY());
        box.setWidth(innerWidth + paddingLeft + paddingRight);

        final Border border = style.getBorders();
        // Borders are painted only when the style defines some. The painter draws on the page area
        // around the computed box.
        if (border != Border.EMPTY) {
            final BorderPainter painter = new BorderPainter(getDocument().getPageArea(), box, border);
            painter.setOuter();
            painter.paintAll();
        }
    }

    private String resolveText(Page page) {
        // With no template, the page label and outline lookups are skipped entirely.
        if (template == null) {
            return "";
        } else {
            String result = template.getTemplate();
            final String prefix = template.getPrefix();
            final String postfix = template.getPostfix();
            try {
                result = result.replaceAll(Pattern.quote("${p}"), page.getPageLabel());
                final DocumentFlow flow = getDocument().getRenderer();
                for (Map.Entry<String, OutlineType> entry : OUTLINE_TYPES.entrySet()) {
                    final OutlineType type = entry.getValue();
                    OutlineEntry e = flow.findOutlineItem(page, type);

                    // A page with no plain appendix entry falls back to an appendix nested in a
                    // part.
                    if (e == null && type == OutlineType.APPENDIX) {
                        e = flow.findOutlineItem(page, OutlineType.APPENDIX_IN_PART);
                    }
                    String title = "";
                    if (e != null) {
                        final boolean chapterWithPositionPage;
                        // A chapter title uses the plain form when this item's position property
                        // is left_page or right_page. Every other case uses the PDF form.
                        if (type == OutlineType.CHAPTER) {
                            final String position = getItem().getProperty("position");
                            chapterWithPositionPage = "left_page".equals(position) || "right_page".equals(position);
                        } else {
                            chapterWithPositionPage = false;
                        }
                        title = chapterWithPositionPage ? e.getPlainTitle() : e.getPdfTitle();
                    }
                    // When the page has no entry of this type, both the title placeholder and its
                    // section-number form are replaced with empty text.
                    String sectionNum = e != null ? e.getSectionNumber() : "";
                    String key = entry.getKey();
                    // Because the key is quoted, as in \Q${part}\E, replacing "}" yields
                    // \Q${part_n}\E, which is still a literal match.
                    result = result.replaceAll(key, Matcher.quoteReplacement(title));
                    // the "_n" form of a placeholder stands for the section number
                    result = result.replaceAll(key.replace("}", "_n}"), Matcher.quoteReplacement(sectionNum));

                    // The prefix and postfix placeholders are resolved only in the HEADING1 pass.
                    // They become empty when the page has no HEADING1 entry, and they are left
                    // untouched when the template has none.
                    if (type == OutlineType.HEADING1) {
                        if (prefix != null) {
                            result = result.replaceAll(PREFIX_PATTERN, e == null ? "" : Matcher.quoteReplacement(prefix));
                        }
                        if (postfix != null) {
                            result = result.replaceAll(POSTFIX_PATTERN, e == null ? "" : Matcher.quoteReplacement(postfix));
                        }
                    }
                }
                // The chapter subtitle and author placeholders are replaced only when the page has
                // a chapter entry. Otherwise they stay in the text.
                OutlineEntry e = flow.findOutlineItem(page, OutlineType.CHAPTER);
                if (e != null) {
                    result = result.replaceAll(Pattern.quote("${chapter_subtitle}"), Matcher.quoteReplacement(e.getSubtitle()));
                    result = result.replaceAll(Pattern.quote("${chapter_author}"), Matcher.quoteReplacement(e.getAuthor()));
                }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
            }
            return TextMode.MD.get(result);
        }
    }
}
