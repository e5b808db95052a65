/*
 * Walks a parsed node tree depth-first and gathers book ids. It takes them from the id attribute
 * of r-box, r-doc and r-item tags, and for r-list tags from the targets of the label named in the
 * label attribute. The constructor does the whole walk, then passes the set to the context's
 * loadBooks once, and only if something was found.
 */
package com.zensario.wp.convert;

import com.zensario.api.domain.LabelManager;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.model.Model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class BookIdCollector {
    /**
     * A set, so an id referenced by several tags or labels is loaded only once.
     */
    private final Set<String> ids = new HashSet<>();

    BookIdCollector(PageContext context, List<Node> nodes) {
        collect(nodes);
        if (!ids.isEmpty()) {
            context.loadBooks(ids);
        }
    }

    private void collect(List<Node> nodes) {
        for (Node node : nodes) {
            final String tagName = node.getTagName();
            if ("r-box".equals(tagName) || "r-doc".equals(tagName) || "r-item".equals(tagName)) {
                String id = node.getAttribute("id");
                if (id != null) {
                    ids.add(id);
                }
            } else if ("r-list".equals(tagName)) {
                final String label = node.getAttribute("label");
                if (label != null) {
                    Model labelModel;
                    final LabelManager manager = LabelManager.getInstance();
                    // The label attribute is tried first with getLabel, and only when that yields
                    // null with findLabelByName. A label found neither way adds no ids.
                    labelModel = manager.getLabel(label);
                    if (labelModel == null) {
                        labelModel = manager.findLabelByName(label);
                    }
                    if (labelModel != null) {
                        ids.addAll(manager.getTargetIdsOfLabel(labelModel.getId()));
                    }
                }
            }
            // Recursion runs for every node, matched or not, so tags nested inside other tags are
            // collected too.
            collect(node.getChildren());
        }
    }

}
