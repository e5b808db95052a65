/*
 * Node for a run of numeric characters; its JSON adds type "number" to the inherited text field.
 */
package com.zensario.dictionary.node;

import com.zensario.json.JsonObject;

/**
 * @see PlainNode
 * @see TextNode
 */
public final class NumberNode extends Node {
    public NumberNode(char c) {
        super(c);
    }

    @Override
    public final JsonObject toJson() {
        JsonObject object = super.toJson();
        object.putString("type", "number");
        return object;
    }
}
