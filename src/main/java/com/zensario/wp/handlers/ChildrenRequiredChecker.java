/*
 * Adds CHILDREN_REQUIRED to the node when it has no children key; the contents of that key are not
 * inspected.
 */
package com.zensario.wp.handlers;

import com.zensario.ErrorType;
import com.zensario.json.JsonObject;
import com.zensario.webpage.WebPageRenderer;

public final class ChildrenRequiredChecker extends TagHandler {

    @Override
    public final void process(JsonObject node) {
        if (!node.hasKey("children")) {
            WebPageRenderer.addError(node, ErrorType.CHILDREN_REQUIRED);
        }
    }
}
