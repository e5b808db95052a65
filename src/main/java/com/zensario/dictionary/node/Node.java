/*
 * Base node of a parsed dictionary entry. It gathers characters in a text buffer that starts with
 * the character given to the constructor, keeps a parent link for walking back up, and serializes
 * as an object with "text". Subclasses add their own "type".
 */
package com.zensario.dictionary.node;

import com.zensario.json.JsonObject;

/**
 * @see PlainNode
 * @see TextNode
 * @see NumberNode
 */
public class Node {
    /**
     * Never empty, since the constructor always appends the first character.
     */
    protected final StringBuilder text;
    private Node parent;
    private GroupNode group;

    protected Node(char c) {
        text = new StringBuilder();
        text.append(c);
    }

    public final void append(char c) {
        text.append(c);
    }

    public final Node getParent() {
        return parent;
    }

    public final void setParent(Node parent) {
        this.parent = parent;
    }

    public final GroupNode getGroup() {
        return group;
    }

    public JsonObject toJson() {
        return new JsonObject("text", text.toString());
    }
}
