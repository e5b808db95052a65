/*
 * Renders one index group as HTML: a heading whose id, "ig_" plus the group id, is the target of
 * the header links, followed by one ul/li block per top-level entry with its children nested
 * recursively below it. Top-level entries use the given sort order, while children always come
 * from getSortedChildren in letter-by-letter order.
 */
package com.zensario.book.index;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.html.WebComponent;

import java.util.List;

public class IndexGroupPanel extends WebComponent {

    private final IndexGroup group;
    private final IndexSort sort;

    public IndexGroupPanel(IndexGroup group, IndexSort sort) {
        this.group = group;
        this.sort = sort;
    }

    @Override
    public String getText() {
        XmlWriter w = new XmlWriter();
        w.openTag("div", "class", "index_group", "data-initial-sound", group.getLabel());
        w.openTag("h1", "id", "ig_" + group.getId()).appendHtml(group.getLabel()).openTag("/h1");
        for (IndexEntry e : group.getSortedEntries(sort)) {
            w.openTag("ul");
            w.openTag("li");
            appendEntry(w, e);
            // getSortedChildren appends a SeeAlsoEntry after the sorted children when the entry
            // has a see-also target.
            appendEntryList(e.getSortedChildren(), w);
            w.openTag("/li");
            w.openTag("/ul");
        }
        w.openTag("/div");
        return w.toString();
    }

    private void appendEntryList(List<IndexEntry> entries, XmlWriter w) {
        // Entries without children add no empty ul.
        if (entries.isEmpty()) return;

        w.openTag("ul");
        for (IndexEntry e : entries) {
            w.openTag("li");
            appendEntry(w, e);
            appendEntryList(e.getSortedChildren(), w);
            w.openTag("/li");
        }
        w.openTag("/ul");
    }

    private static void appendEntry(XmlWriter w, IndexEntry e) {
        w.appendText(e.formatName());
        // An entry with a see target shows the cross-reference in place of its locations.
        if (e.hasSeeTarget()) {
            w.appendText(".  " + e.formatSee());
        } else {
            List<IndexTarget> locations = e.getLocations();
            if (!locations.isEmpty()) {
                w.openTag("span");
                for (IndexTarget l : locations) {
                    w.appendText(l.getText());
                }
                w.openTag("/span");
            }
        }
    }
}
