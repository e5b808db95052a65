/*
 * Requires every child of a node to have a title. The node itself gets an error if it has no
 * children array.
 */
package com.zensario.wp.handlers;

import com.zensario.ErrorType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.webpage.WebPageRenderer;

public final class TitleChecker extends TagHandler {

    @Override
    public final void process(JsonObject node) {
        JsonArray children = node.getArray("children");
        if (children != null) {
            children.forEachObject(child -> {
                if (!child.hasKey("title")) {
                    // The error goes on the child itself, not on the parent node.
                    WebPageRenderer.addError(child, ErrorType.REQUIRED_PARAMETER_MISSING.format("(title)"));
                }
            });
        } else {
            WebPageRenderer.addError(node, ErrorType.CHILDREN_REQUIRED);
        }
    }
}
