/*
 * Checks that a node's children are all r-item tags carrying both title and href. Each problem is
 * added to the parent node and tagged with the child's index, so one pass reports every failing
 * child.
 */
package com.zensario.wp.handlers;

import com.zensario.ErrorType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.webpage.WebPageRenderer;

public final class ChildrenChecker extends TagHandler {

    @Override
    public final void process(JsonObject node) {
        JsonArray children = node.getArray("children");
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                JsonObject child = children.getObjectAt(i);
                String tagName = child.getString("tagName");
                if (!"r-item".equals(tagName)) {
                    // A wrong tag skips the title and href checks for that child.
                    WebPageRenderer.addError(node, ErrorType.UNSUPPORTED_CHILD.format("[%d](%s)", i, tagName));
                } else {
                    if (!child.hasKey("title")) {
                        WebPageRenderer.addError(node, ErrorType.REQUIRED_PARAMETER_MISSING.format("[%d](title)", i));
                    }
                    if (!child.hasKey("href")) {
                        WebPageRenderer.addError(node, ErrorType.REQUIRED_PARAMETER_MISSING.format("[%d](href)", i));
                    }
                }
            }
        } else {
            // A node without a children array gets one error naming r-item as the expected child.
            WebPageRenderer.addError(node, ErrorType.CHILDREN_REQUIRED.format("(r-item)"));
        }
    }
}
