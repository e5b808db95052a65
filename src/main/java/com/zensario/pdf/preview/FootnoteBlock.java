/*
 * Previews footnotes: a normal paragraph, then the separator line drawn by the inherited drawLine,
 * then three numbered footnote items. Each item's marker comes from the item style's numbering
 * format. The marker and text are placed so the text starts at the item's left margin, or past the
 * marker if the marker is wider.
 */
package com.zensario.pdf.preview;

import com.zensario.pdf.style.ComputedStyle;
import com.zensario.theme.html.LocalizedPoemText;

import java.awt.Graphics2D;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * FootnoteBlock draw paragraph footnotes element.
 */
public final class FootnoteBlock extends HorizontalLineBlock {
    private static final long serialVersionUID = 2784186257681711023L;

    @Override
    protected final void drawSamples(final Graphics2D graphics) {
        final ComputedStyle itemStyle;
        final String[] quotes;
        final String num;
        float mml;
        float mmlprim;

        applyNegativeMargin("normal", "footnote", "footnote_item");

        // calculate extra indent value
        itemStyle = getStyle("footnote_item");
        num = itemStyle.getNumberingFormat();

        String str;

        // Pattern.quote is needed because $ and { are regex syntax. A format of ${n} gives 1 and
        // then 1., while [${n}] gives [1] with no period added.
        str = num.replaceAll(Pattern.quote("${n}"), "1");
        if (StringUtils.isNumeric(str)) {
            str += ".";
        }
        mml = getStyle("footnote_item").measureText(str);
        mml = mml * 96.0F / 72.0F;
        mmlprim = itemStyle.getMarginLeft();
        mmlprim = mmlprim * 96.0F / 72.0F;
        // With a 15-point marker (20 px) and a 9-point margin (12 px), the cursor moves right by 8
        // px so the marker fits.
        if (mml > mmlprim) {
            setCursorX(mml - mmlprim);
        }

        drawLabel(graphics, LocalizedPoemText.getFootnoteVerse(getTextLocale()), "normal");

        advanceByMax("normal", "footnote");

        // footnote line
        drawLine(graphics, "footnote");

        advanceByMax("footnote", "footnote_item");

        int counter;
        float x, hh;

        quotes = LocalizedPoemText.getQuotes(getTextLocale());

        counter = 1;
        // hh is the margin space the marker leaves unused, and is 0 when the marker is wider. With
        // a 30-point margin (40 px) and a 20 px marker it is 20.
        hh = Math.max(0.0f, mmlprim - mml);
        x = getCursorX();
        for (int i = 0; i < 3; ++i) {
            final String quote = quotes[i];
            setCursorX(x + mmlprim);
            str = num.replaceAll(Pattern.quote("${n}"), String.valueOf(counter++));
            if (StringUtils.isNumeric(str)) {
                str += ".";
            }
            drawStyledText(graphics, str, hh, cursorY + itemStyle.getLineHeight() * 96.0F / 72.0F, itemStyle);
            str = " ";
            setCursorX(getCursorX() + itemStyle.measureText(str));
            drawLabel(graphics, quote, "footnote_item", 500 - itemStyle.getMarginLeft() - itemStyle.getMarginRight());

            advanceByMax("footnote_item", "footnote_item");
        }
        setCursorX(x);
    }
}
