/*
 * Renders the index header as one link per group, in the order of the given list, each pointing at
 * the "ig_" heading id that IndexGroupPanel writes for the same group.
 */
package com.zensario.book.index;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.html.WebComponent;

import java.util.List;

public class IndexGroupListPanel extends WebComponent {

    private final List<IndexGroup> groups;

    public IndexGroupListPanel(List<IndexGroup> groups) {
        this.groups = groups;
    }

    @Override
    public String getText() {
        XmlWriter w = new XmlWriter();
        w.openTag("div", "id", "index_group", "class", "initial_sound_header");
        for (IndexGroup g : groups) {
            // The label is used both as the link text and as the data-initial-sound attribute.
            w.openTag("a", "href", "#ig_" + g.getId(), "data-initial-sound", g.getLabel())
                    .appendHtml(g.getLabel())
                    .openTag("/a");
        }
        w.openTag("/div");
        return w.toString();
    }
}
