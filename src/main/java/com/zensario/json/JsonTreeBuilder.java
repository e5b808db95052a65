/*
 * Turns a flat sequence of levelled entries into nested objects with children arrays, under a root
 * at level -1. A map keeps the latest node for each level; each new node joins the children of the
 * level above and discards deeper entries. Adding levels 0 A, 1 B, 0 C, 1 D therefore puts B under
 * A and D under C.
 */
package com.zensario.json;

import com.zensario.base.tool.i18n.I18n;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class JsonTreeBuilder {

  private final Map<Integer, JsonObject> nodes = new HashMap<Integer, JsonObject>();

  public final JsonObject addNode(String id, String name, int level) {
    return this.addNode(id, name, null, level);
  }

  public final JsonObject addNode(String id, String name, String type, int level) {
    // level -1 holds the root node
    if (level == -1) {
      JsonObject root = nodes.get(level);
      // The root is made once and named root; later calls at level -1 return it unchanged.
      if (root == null) {
        root = new JsonObject();
        root.putString("id", id);
        root.putString("name", "root");
        nodes.put(level, root);
      }
      return root;
    }

    JsonObject parent = nodes.get(level - 1);
    // A missing parent is created recursively as a placeholder with a null id and a translated
    // label, all the way down to the root.
    if (parent == null) {
      parent = this.addNode(null, I18n.translate("label.empty_step_heading"), level - 1);
    }

    JsonObject current = new JsonObject();
    current.putString("id", id);
    current.putString("name", name);
    current.putString("type", type);
    JsonArray children = parent.getOrCreateArray("children");
    children.addValue(current);

    Set<Integer> levels = new HashSet<Integer>(nodes.keySet());

    for (Integer i : levels) {
      if (i > level) {
        nodes.remove(i);
      }
    }
    nodes.put(level, current);

    return current;
  }

  public final JsonObject toTree() {
    JsonObject tree = new JsonObject();
    JsonObject top = nodes.get(-1);
    if (top != null) {
      tree.putValue("node", top);
    }

    return tree;
  }

}
