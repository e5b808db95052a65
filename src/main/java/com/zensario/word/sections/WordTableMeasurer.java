package com.zensario.word.sections;

import com.zensario.pdf.component.table.ColumnLayout;
import com.zensario.pdf.component.table.Table;
import com.zensario.pdf.component.table.TableWidthSpec;
import com.zensario.word.WordMaker;

/**
 * Computes column widths for Word table rendering using the column layout
 * algorithm, supplying Word-specific text and image widths.
 *
 * @see ColumnLayout
 */
public final class WordTableMeasurer extends ColumnLayout {

    private final WordMaker wordMaker;

    public WordTableMeasurer(Table table, TableWidthSpec width,
                             WordMaker wordMaker) {
        super(table, width);
        this.wordMaker = wordMaker;
    }

    @Override
    protected final float getPreferredWidth() {
        // Returns 0, so no preferred width is offered to the layout.
        return 0.0F;
    }

    @Override
    protected final float getTagWidth(String content) {
        // A rough estimate of 8 per character: "Total" gives 40.
        return content.length() << 3;
    }

    @Override
    protected final float getImageWidth(String documentPath) {
        // An image whose size the rels writer cannot give counts as width 0. Example: 192 px gives
        // 144 pt.
        int[] dimens;
        if ((dimens = wordMaker.getRelsWriter().getImageSize(documentPath)) != null) {

            // Pixels at 96 dpi to points
            final float widthInPixels = dimens[0];
            return widthInPixels * 72.0F / 96.0F;
        }
        return 0.0F;
    }
}
