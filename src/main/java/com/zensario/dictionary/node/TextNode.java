/*
 * Node for a run of word characters; its JSON adds type "text" to the inherited text field.
 */
package com.zensario.dictionary.node;

import com.zensario.json.JsonObject;

/**
 * @see PlainNode
 * @see NumberNode
 */
public final class TextNode extends Node {
    public TextNode(char c) {
        super(c);
    }

    @Override
    public final JsonObject toJson() {
        JsonObject object = super.toJson();
        object.putString("type", "text");
        return object;
    }
}
