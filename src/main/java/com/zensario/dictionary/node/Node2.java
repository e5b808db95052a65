package com.zensario.dictionary.node;

import com.zensario.json.JsonObject;

/**
 * @see PlainNode
 * @see TextNode
 * @see NumberNode
 */
public class Node2 {
    /**
     * Grows through append; it always holds at least the constructor's character.
     */
    protected final StringBuilder text;
    private Node2 parent;
    /**
     * Never assigned here, so getGroup returns null unless something else sets it.
     */
    private GroupNode group;

    protected Node2(char c) {
        text = new StringBuilder();
        text.append(c);
    }

    public final void append(char c) {
        text.append(c);
    }

    public final Node2 getParent() {
        return parent;
    }

    public final void setParent(Node2 parent) {
        this.parent = parent;
    }

    public final GroupNode getGroup() {
        return group;
    }

    /**
     * The base form carries only the text; subclasses add their own type key.
     */
    public JsonObject toJson() {
        return new JsonObject("text", text.toString());
    }
}
