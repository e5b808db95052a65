/*
 * Static helpers for navigation JSON nodes: isPart recognizes part nodes, and getChildren finds a
 * node's child list.
 */
package com.zensario.book.domain.navigation;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

public final class NavigationNodes {
        public static boolean isPart(JsonObject current) {
                // Both conditions are needed, so a node typed PART that has no chapters key is not
                // a part.
                if ("PART".equals(current.getString("type")) && current.hasKey("chapters")) {
                        return true;
                } else {
                        return false;
                }
        }

        public static JsonArray getChildren(JsonObject node) {

                JsonArray array;

                if ((array = node.getArray("chapters")) == null) {
                        array = node.getArray("headings");
                }

                return array;
        }
}
