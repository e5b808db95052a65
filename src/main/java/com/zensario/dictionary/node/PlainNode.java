package com.zensario.dictionary.node;

/**
 * @see GroupNode
 * @see TextNode
 * @see NumberNode
 */
public final class PlainNode extends Node {
    /**
     * Plain nodes keep the base JSON, which has no type key.
     */
    public PlainNode(char c) {
        super(c);
    }
}
