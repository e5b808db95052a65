/*
 * Loads every item of a library and arranges the items into a tree. Each child is attached to its
 * non-leaf parent, menu items without such a parent become roots, and a depth-first walk from the
 * roots fills a flat list. buildTree must run before either getter returns anything, and each
 * further call appends to both lists again.
 */
package com.zensario.library;

import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LibraryItemTree {

    private final List<LibraryItem> menus = new ArrayList<>();
    private final List<LibraryItem> flatItems = new ArrayList<>();

    final List<LibraryItem> getMenus() {
        return menus;
    }

    final List<LibraryItem> getFlatItems() {
        return flatItems;
    }

    final void buildTree(Library library) {
        List<LibraryItem> items = ModelQueries.findAll(LibraryItem.class,
                Condition.ofPairs(new String[]{"R_LIBRARY_ID", library.getId()}));
        Map<String, LibraryItem> itemsById = new HashMap<>();
        items.forEach(it -> {
            it.setLibrary(library);
            itemsById.put(it.getId(), it);
        });
        items.forEach(item -> {
            // An item whose parent is missing or is a leaf becomes a root only if its type is a
            // menu. Otherwise it ends up in neither list.
            LibraryItem parent = itemsById.get(item.getStringAttribute("R_PARENT_ID"));
            if (parent != null && !parent.getType().isLeaf()) {
                parent.addChild(item);
            } else if (item.getType().isMenu()) {
                menus.add(item);
            }
        });
        // The walk is pre-order, so each item comes before its children. For example, menu M with
        // children A and B, where A has child C, gives M, A, C, B.
        menus.forEach(this::collectFlat);
    }

    private void collectFlat(LibraryItem item) {
        flatItems.add(item);
        item.getChildren().forEach(this::collectFlat);
    }
}
