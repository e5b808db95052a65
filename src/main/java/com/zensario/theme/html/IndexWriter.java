/*
 * Previews an index with three sample letter groups, laid out in one, two or three floated columns
 * according to the style's column count. render fills in defaults for the group, entry and
 * subentry substyles and stores their CSS in fields. It then writes each group through
 * renderGroup, which nests subentries in an inner list below their entry. Entry texts pass through
 * I18n.translate before output. Because render is overridden, no previous or next link is written.
 */
package com.zensario.theme.html;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;

final class IndexWriter extends BlockWriter {

    /**
     * CSS for the three index levels is set at the start of render and read by renderGroup and
     * renderEntry, so those helpers must run only after it.
     */
    private String groupStyle;
    private String entryStyle;
    private String subentryStyle;

    @Override
    protected final void render(final Style style) {
        applyGeneralDefaults(style.getSubstyle(StyleType.INDEX_GROUP));
        applyGeneralDefaults(style.getSubstyle(StyleType.INDEX_ENTRY));
        applyGeneralDefaults(style.getSubstyle(StyleType.INDEX_SUBENTRY));
        // The column count is stored as text and parsed to an int here.
        int columnCount = new Integer(style.getValueOrEmpty(PropertyType.COLUMN_COUNT));
        groupStyle = style.getCssOfSubstyle(StyleType.INDEX_GROUP);
        entryStyle = style.getCssOfSubstyle(StyleType.INDEX_ENTRY);
        subentryStyle = style.getCssOfSubstyle(StyleType.INDEX_SUBENTRY);
        // With two columns, groups A and B share the first column and C gets the second; with
        // three, each group gets its own div; with one column, no wrapper divs are written.
        if (columnCount == 2) {
            writeLine("<div style=\"float: left; width: 50%;\">");
        } else if (columnCount == 3) {
            writeLine("<div style=\"float: left; width: 33%;\">");
        }
        IndexGroup group;
        group = new IndexGroup("A");
        group.addEntry("absolute placement; 529");
        group.addEntry("abstract classes; 37, 87").addChildren("Dictionary; 459", "Format; 522", "and methods; 85-87",
                "reader; 363", "Writer; 366");
        group.addEntry("abstract collection").addChildren("classes; 451-52", "types; 452");
        renderGroup(group);
        // In the three-column layout the first column holds group A alone.
        if (columnCount == 3) {
            writeLine("</div>");
            writeLine("<div style=\"float: left; width: 33%;\">");
        }
        group = new IndexGroup("B");
        group.addEntry("binarySearch").addChildren("Arrays class; 448", "Collections class; 446");
        group.addEntry(
                "bit manipulation operators; 163-64");
        group.addEntry(
                "bit vector, BitSet class provides way to create bit vector; 464"
        );
        group.addEntry(
                "BitSet; 464-66").addChildren(
                "class provides way to create bit vector; 464", "two constructors for; 464", "way it conserves storage; 465"
        );
        renderGroup(group);
        // This column break after group B starts the second of two columns or the third of three.
        if (columnCount == 2) {
            writeLine("</div>");
            writeLine("<div style=\"float: left; width: 50%;\">");
        } else if (columnCount == 3) {
            writeLine("</div>");
            writeLine("<div style=\"float: left; width: 33%;\">");
        }
        group = new IndexGroup("C");
        group.addEntry("CakeRef; 175");
        group.addEntry("CalcThread; 258");
        group.addEntry("Calendar class; 511");
        group.addEntry("Calendar fields; 513");
        group.addEntry("Calendar object, obtain for locale; 512");
        group.addEntry("Calendar object represents moment in time; 512");
        group.addEntry("calendars; 510-11").addChildren("Gregorian; 511, 513-14", "GregorianCalendar; 516-17", "Ienient; 514");
        renderGroup(group);
        // Closes the last open column of the two- and three-column layouts.
        if (columnCount > 1) {
            writeLine("</div>");
        }
    }

    /**
     * Each group is a title paragraph followed by a list; an entry with children gets a nested
     * list, so the index shows exactly two levels.
     */
    private void renderGroup(final IndexGroup group) {
        writeFormattedLine("<p class=\"index_group theme_item\" style=\"%s\">%s</p>", groupStyle, group.title);
        writeLine("<ul>");
        for (IndexEntry entry : group.entries) {
            writeLine("<li>");
            renderEntry(entry.text, entryStyle, "index_entry");
            if (!entry.children.isEmpty()) {
                writeLine("<ul>");
                for (IndexEntry child : entry.children) {
                    writeLine("<li>");
                    renderEntry(child.text, subentryStyle, "index_subentry");
                    writeLine("</li>");
                }
                writeLine("</ul>");
            }
            writeLine("</li>");
        }
        writeLine("</ul>");
    }

    /**
     * The entryStyle parameter shadows the field, so the caller chooses entry or subentry CSS
     * together with the matching class.
     */
    private void renderEntry(final String text, final String entryStyle, final String spanClass) {
        writeFormattedLine("<div class=\"%s theme_item\" style=\"%s\">%s</div>", spanClass, entryStyle, I18n.translate(text));
    }
}
