/*
 * Draws laid-out TextLines onto a DocumentFlow, moving its cursor down line by line and across
 * segment by segment. render computes the height each line advances and starts a new page when a
 * line does not fit. renderLine writes character-spacing and rise settings, draws each item and
 * advances x, then adds backgrounds, decorations and annotations per segment. At the end it
 * returns the cursor to the line start. With a collector component, backgrounds and decorations
 * are queued on it as drawer elements instead of drawn at once.
 */
package com.zensario.pdf.element;

import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.content.ContentWriter;
import com.zensario.pdf.syntax.content.GraphicsWriter;
import com.zensario.pdf.syntax.content.TextWriter;
import com.zensario.theme.StyleType;

import java.awt.Color;
import java.util.List;

/**
 * Writes {@link TextLine} segments onto a {@link DocumentFlow}.
 *
 * Used by {@link Paragraph} to position lines, draw backgrounds, decorations and
 * annotations, and emit text using the
 * {@link com.zensario.pdf.syntax.content.TextWriter} API.
 *
 */
final class LineRenderer {

    /**
     * Both fields are replaced on each render call; a null collector means shapes are drawn
     * immediately.
     */
    private DocumentFlow canvas;
    private ContentComponent collector;

    final void render(DocumentFlow document, List<TextLine> lines) {
        render(document, lines, null);
    }

    final void render(DocumentFlow document, List<TextLine> lines, ContentComponent column) {

        this.canvas = document;
        this.collector = column;
        int count;
        count = lines.size();
        float h;

        boolean isFirst = true;

        for (int i = 0; i < count; i++) {
            TextLine myLine = lines.get(i);
            // The first line advances by its full extent and later lines only by their ascent
            // height.
            h = isFirst ? myLine.getMaxExtent() : myLine.ascentHeight();

            // When cannotFit reports true, the flow takes a new page and the line becomes first on
            // it; only the paragraph's first line asks for spacing.
            if (canvas.cannotFit(h)) {
                canvas.takePageWithSpacing(i == 0);
                h = myLine.getMaxExtent();
                isFirst = true;
            }

            // The cursor moves down before drawing, so text sits on the new line's baseline.
            canvas.moveBy(0, -h);

            // Overhanging lines after the first are pulled up by half the overhang; excess below
            // is added after drawing.
            if (!isFirst && myLine.hasOverhang()) {
                canvas.moveBy(0, myLine.getHalfOverhang());
            }

            renderLine(myLine);

            if (myLine.hasExcess()) {
                canvas.moveBy(0, -(myLine.getHalfExcess()));
            }

            // After the last line the cursor is shifted by that line's minimum descent.
            if (i == count - 1) {
                canvas.moveBy(0, myLine.getMinDescent());
            }

            isFirst = false;
        }
    }

    private void renderLine(TextLine myLine) {
        float left;
        float w;
        // Sum of segment widths, used to return the cursor to the line's start.
        float ranged = 0.0F;

        TextWriter writer;
        writer = canvas.getCursorPosition();

        for (Line line : myLine.getSegments()) {
            ComputedStyle style;
            style = line.getContext();

            left = canvas.getCurrentX();
            w = line.getVisibleWidth();
            boolean didMove = false;

            ((ContentWriter) writer).writeFormatted("%.2f Tc", style.getLetterSpacing());

            // Boxed segments get a fixed rise of 5. For the three unordered list level-N styles,
            // vertical alignment moves the cursor instead of using text rise, and that move is
            // undone after the items.
            if (line.hasBox()) {
                writer.setRise(5);
            } else if (style.hasVerticalAlign()) {
                float riseValue = style.getVerticalAlign();
                StyleType styleType;
                didMove = (styleType = style.getStyle().getType()) == StyleType.UNORDERED_LIST1_N || styleType == StyleType.UNORDERED_LIST2_N || styleType == StyleType.UNORDERED_LIST3_N;
                if (didMove) {
                    canvas.moveBy(0, riseValue);
                } else {
                    writer.setRiseFloat(riseValue);
                }
            }

            for (LineItem item : line.getItems()) {
                if (item instanceof TextRun) {
                    // Line spacing overrides character spacing for plain text runs other than
                    // SpacedTextElement and is reset to zero right after each run.
                    if (myLine.hasSpacing() && !(item instanceof SpacedTextElement)) {
                        ((ContentWriter) writer).writeFormatted("%.2f Tc", myLine.getSpacing());
                    }
                    writer.showText(item.toString(), style);
                    if (myLine.hasSpacing() && !(item instanceof SpacedTextElement)) {
                        ((ContentWriter) writer).writeFormatted("0 Tc");
                    }
                } else if (item instanceof TwoPartLabel) {
                    TwoPartLabel twoPartLabel;
                    twoPartLabel = (TwoPartLabel) item;
                    twoPartLabel.draw(canvas);
                } else if (item instanceof ImageElement) {
                    ImageElement image;
                    image = (ImageElement) item;
                    image.drawImage(canvas.getCursorMetrics(), canvas.getCurrentX(), canvas.getCurrentY());
                } else if (item instanceof PageLabelElement) {
                    PageLabelElement label;
                    label = ((PageLabelElement) item);
                    label.drawLabel(canvas);
                } else if (item instanceof Badge) {
                    ((Badge) item).draw(canvas);
                } else if (item instanceof FixedSpacerElement) {
                    // Fixed spacers shift where the background and decorations of this segment
                    // begin.
                    left += item.getWidth();
                }

                float width = item.getWidth();

                // Every item, drawn or not, advances the cursor by its width.
                canvas.moveBy(width, 0);
            }

            drawBackground(style, left, w);


            if (line.hasBox() || style.hasVerticalAlign()) {
                if (didMove) {
                    float def = -style.getVerticalAlign();
                    canvas.moveBy(0, def);
                } else {
                    writer.setRise(0);
                }
            }

            if (style.hasLetterSpacing()) {
                ((ContentWriter) writer).writeFormatted("0 Tc");
            }

            float t = line.getWidth();
            ranged += t;

            drawDecorations(style, left, w);
            canvas.addAnnotation(line, left);
        }

        canvas.moveBy(-ranged, 0);
    }

    private void drawBackground(ComputedStyle context, float left, float w) {
        // Segments without a background color, or with the CALLOUT style, get no background.
        if (context.getBackgroundColor() == null || context.getStyle().getType() == StyleType.CALLOUT) {
            return;
        }

        float y;
        // For example currentY 500, descent -3 and font size 10 give y 507 and height 10.
        y = canvas.getCurrentY() + context.getDescent() + context.getFontSize();
        float h = context.getFontSize();
        Color color = context.getBackgroundColor();

        if (collector == null) {
            canvas.getCursorMetrics().fillRect(left, y, w, h, color);
        } else {
            collector.addElement(new RectangleDrawer(canvas.getCursorMetrics(), left, y, w, h, color));
        }
    }

    private void drawDecorations(ComputedStyle context, float left, float w) {
        if (!context.hasTextDecoration()) {
            return;
        }

        float h = context.getAscent();
        float d = context.getDescent();
        float t = context.getLineGap();

        float right = left + w;

        float rectY;
        float boxY;
        GraphicsWriter writer;
        writer = canvas.getCursorMetrics();


        if (context.hasUnderline()) {
            // The underline sits at the line gap above the cursor, and the overline sits at the
            // line gap below the ascent.
            rectY = canvas.getCurrentY() + t;
            if (collector == null) {
                writer.drawLine(left, rectY, right, rectY);
            } else {
                collector.addElement(new BoxDrawer(writer, left, rectY, right, rectY, context.getColor()));
            }
        }

        if (context.hasOverline()) {
            boxY = canvas.getCurrentY() + h - t;
            if (collector == null) {
                writer.drawLine(left, boxY, right, boxY);
            } else {
                collector.addElement(new BoxDrawer(writer, left, boxY, right, boxY, context.getColor()));
            }
        }

        if (context.hasLineThrough()) {
            // Midway between descent and ascent, for example ascent 8 and descent -2 put the line
            // at currentY + 3.
            float centerY = canvas.getCurrentY() + d + (h - d) / 2;
            if (collector == null) {
                writer.drawLine(left, centerY, right, centerY);
            } else {
                // Queued drawers carry the style's color.
                collector.addElement(new BoxDrawer(writer, left, centerY, right, centerY, context.getColor()));
            }
        }
    }
}
