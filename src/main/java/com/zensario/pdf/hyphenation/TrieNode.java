package com.zensario.pdf.hyphenation;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable trie node used while patterns are loaded; value is a StringTable index, 0 for none.
 */
final class TrieNode {

  private Map<Character, TrieNode> children;
  private int value;

  /** Add a child to this current node, create a new node if necessary. */
  final TrieNode child(char c) {
    if (children == null) {
      children = new HashMap<>();
    }
    if (children.containsKey(c)) {
      return children.get(c);
    }
    TrieNode node = new TrieNode();
    children.put(c, node);
    return node;
  }

  /** Set the value of the child for the given key. */
  final void setValue(char c, int v) {
    child(c).value = v;
  }

  /** Get the number of direct and indirect children. */
  final int countNodes() {
    if (children == null) {
      return 0;
    }
    int count = children.size();
    for (TrieNode n : children.values()) {
      count += n.countNodes();
    }
    return count;
  }

  /**
   * Packs this node's subtree into the state array. Each node takes four slots: character, first
   * child slot, last child slot and string index. Returns the next free slot.
   */
  final int pack(int[] pack, int firstChild, int ptrNextChild, StringTable strings) {
    pack[firstChild + 1] = 0;
    pack[firstChild + 2] = 0;
    boolean hasStr = value > 0;
    if (hasStr) {
      pack[firstChild + 3] = value;
    }
    if (children != null) {
      pack[firstChild + 1] = ptrNextChild;
      for (Character c : children.keySet()) {
        pack[ptrNextChild] = c;
        ptrNextChild += 4;
      }
      // This slot points at the last slot of the last child block.
      pack[firstChild + 2] = ptrNextChild - 1;
      int childIndex = pack[firstChild + 1];
      for (TrieNode n : children.values()) {
        ptrNextChild = n.pack(pack, childIndex, ptrNextChild, strings);
        childIndex += 4;
      }
    }
    return ptrNextChild;
  }
}
