/*
 * Collects index entries as markers are found and then writes the index into the document flow.
 * addEntry() files each marker's text against its destination. render() applies the see and
 * see-also lines from the index element, then lays out each sorted group's label and entries
 * across the style's columns between beginMeasure() and endMeasure(). renderEntry() recurses into
 * child entries, indenting each level.
 */
package com.zensario.pdf.component.index;

import com.zensario.book.index.IndexEntry;
import com.zensario.book.index.IndexGroup;
import com.zensario.book.index.IndexGroups;
import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.component.text.JustifiedText;
import com.zensario.pdf.style.ComputedStyle;

import org.apache.commons.lang3.StringUtils;

public final class IndexRenderer {

    private final IndexGroups index = new IndexGroups();

    private final DocumentFlow builder;

    /**
     * Looked up at the start of render() and used by renderEntry() for group labels, top-level
     * entries and all nested entries.
     */
    private ComputedStyle groupStyle;
    private ComputedStyle entryStyle;
    private ComputedStyle subentryStyle;
    private String separator;

    public IndexRenderer(final DocumentFlow builder) {
        this.builder = builder;
    }

    public final void addEntry(final IndexException name, final InteractiveIndexEntry destination) {
        index.addEntries(name.getText(), destination);
    }

    public final void render(final IndexElement index) {

        // With nothing collected, no styles are looked up and nothing is added to the flow.
        if (this.index.isEmpty()) {
            return;
        }

        groupStyle = builder.findFont("index_group");
        entryStyle = builder.findFont("index_entry");
        subentryStyle = builder.findFont("index_subentry");

        for (final String line : index.getPrimaryLines()) {
            // For example, "Cars = Automobiles" splits into "Cars" and "Automobiles" after
            // trimming. A line with no "=" or more than one is ignored, and so is a name with no
            // matching entry.
            final String[] parts = line.split("=");
            if (parts.length == 2) {
                final IndexEntry entry = this.index.findEntry(parts[0].trim());
                if (entry != null) {
                    entry.setSeeTarget(parts[1].trim());
                }
            }
        }

        for (final String line : index.getSecondaryLines()) {
            final String[] parts = line.split("=");
            if (parts.length == 2) {
                final IndexEntry entry = this.index.findEntry(parts[0].trim());
                if (entry != null) {
                    entry.setSeeAlso(parts[1].trim());
                }
            }
        }

        final ComputedStyle style = builder.findFont("index");
        separator = style.getSeparator();
        final int columns = style.getColumnCount();

        // The column width returned here is the width of every label and top-level entry.
        final float width = builder.beginMeasure(columns);

        for (final IndexGroup group : this.index.getSortedGroups()) {

            builder.addElement(new JustifiedText(group.getLabel(), groupStyle, width));

            for (final IndexEntry entry : group.getSortedEntries(index.getSort())) {
                renderEntry(entry, entryStyle, width);
            }
        }

        builder.endMeasure();
    }

    private void renderEntry(final IndexEntry entry,
                             final ComputedStyle style,
                             final float width) {

        String text = entry.formatName();
        final String locations = entry.formatLocations();

        // A see target replaces the page locations; for example, the text becomes the name, ".  ",
        // and then the see reference.
        if (entry.hasSeeTarget()) {
            text += ".  " + entry.formatSee();
        }
        else if (StringUtils.isNotBlank(locations)) {
            text += separator + entry.formatLocations();
        }

        builder.addElement(new JustifiedText(text, style, width));

        // Children are shifted right by this style's left margin and drawn narrower by the same
        // amount; the shift is undone afterwards, so the nesting stays balanced.
        final float depth = style.getMarginLeft();
        builder.moveBy(depth, 0);

        for (final IndexEntry child : entry.getSortedChildren()) {
            // Children at every depth use the subentry style, so from the second level down each
            // level indents by the subentry margin.
            renderEntry(child, subentryStyle, width - depth);
        }

        builder.moveBy(-depth, 0);
    }
}
