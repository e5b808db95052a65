/*
 * Holds a document index's sort order and two lists of cross-reference lines. placeIn() applies
 * the style's spacing and hands the element to the layout. IndexRenderer later reads primary lines
 * as "see" references and secondary lines as "see also" references, each written as name=target.
 */
package com.zensario.pdf.component.index;

import com.zensario.book.index.IndexSort;
import com.zensario.pdf.component.ContentComponent;

import java.util.ArrayList;
import java.util.List;

public final class IndexElement extends ContentComponent {

    private IndexSort index;
    /**
     * Each line is expected as "name=target"; the renderer ignores lines that don't split into
     * exactly two parts.
     */
    private final List<String> primary = new ArrayList<>();
    private final List<String> secondary = new ArrayList<>();

    @Override
    public final void placeIn(final float width) {
        applyStyleSpacing();
        layout.addIndex(this);
    }

    public final IndexSort getSort() {
        return index;
    }

    public final void setSort(final IndexSort index) {
        this.index = index;
    }

    final List<String> getPrimaryLines() {
        return primary;
    }

    public final void addPrimaryLine(final String line) {
        primary.add(line);
    }

    final List<String> getSecondaryLines() {
        return secondary;
    }

    public final void addSecondaryLine(final String line) {
        secondary.add(line);
    }
}
