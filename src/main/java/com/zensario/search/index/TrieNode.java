/*
 * A character trie of indexed strings, where each node stores the ids of documents whose inserted
 * string ends there. insert creates the path one character at a time. prefixSearch walks the
 * query's path and gathers ids from that node and all nodes below it. remove walks the whole tree
 * to drop an id and prune emptied branches. Children and id sets are concurrent so searches can
 * run while documents are added or removed.
 */
package com.zensario.search.index;

import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TrieNode {

    /**
     * A concurrent map lets readers walk children while inserts add nodes; the id sets are
     * concurrent key sets.
     */
    private final Map<Character, TrieNode> children;
    /**
     * Ids of documents whose inserted string ends exactly at this node.
     */
    private final Set<String> ids;

    public TrieNode() {
        this.children = new ConcurrentHashMap<>();
        this.ids = ConcurrentHashMap.newKeySet();
    }

    /**
     * Walks or creates one child per character of text and records the id at the last node;
     * inserting the same string twice leaves a single id, since ids is a set.
     */
    public void insert(DocumentRef ref,
                       String text,
                       int count) {
        var node = this;
        while (true) {
            if (text.isEmpty()) {
                node.ids.add(ref.getDocumentId());
                break;
            }
            var key = text.charAt(0);
            var child = node.children.get(key);
            if (child == null) {
                child = new TrieNode();
                node.children.put(key, child);
            }
            text = text.substring(1);
            node = child;
        }
    }

    /**
     * An empty query returns every id in the trie, and a query containing a character with no
     * matching child returns an empty set; otherwise the result is a fresh HashSet.
     */
    public Set<String> prefixSearch(String text) {
        var node = this;
        while (true) {
            if (text.isEmpty()) {
                var set = new HashSet<>(node.ids);
                new ArrayList<>(node.children.values())
                    .forEach(n -> n.collectInto(set));
                return set;
            }
            var key = text.charAt(0);
            var child = node.children.get(key);
            if (child == null) {
                return Collections.emptySet();
            }
            text = text.substring(1);
            node = child;
        }
    }

    private void collectInto(Set<String> set) {
        set.addAll(ids);
        new ArrayList<>(children.values())
            .forEach(x -> x.collectInto(set));
    }

    /**
     * Removes the id from this subtree and prunes children left empty.
     *
     * @return true if this node holds nothing anymore
     */
    public boolean remove(String id) {
        ids.remove(id);
        // Iterates a copy of the children so entries can be removed from the live map during the
        // loop; the whole subtree is visited because the id may sit under any branch.
        new HashMap<>(children).forEach((key, child) -> {
            if (child.remove(id)) {
                children.remove(key);
            }
        });
        // A node reports empty only when it holds no ids and no children, so its parent prunes it
        // while a branch still used by another document stays.
        return (ids.isEmpty() && children.isEmpty());
    }

    /**
     * Ids go under "locations" and children under "nodes", keyed by their character; empty parts
     * are omitted, so an empty trie gives an empty object.
     */
    public JsonObject toJson() {
        var json = new JsonObject();
        if (!ids.isEmpty()) {
            json.putArray("locations", array -> {
                new HashSet<>(ids).forEach(id -> {
                    array.addString(id);
                });
            });
        }
        if (!children.isEmpty()) {
            json.putObject("nodes", object -> {
                children.forEach((key, child) -> {
                    object.putValue(key.toString(), child.toJson());
                });
            });
        }
        return json;
    }

}
