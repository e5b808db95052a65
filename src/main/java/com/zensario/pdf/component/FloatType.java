package com.zensario.pdf.component;

/**
 * How an image floats beside the text that follows it.
 */
public enum FloatType {
    /**
     * The image does not float; LEFT and RIGHT place it on that side of the text that follows it.
     */
    NONE,
    LEFT,
    RIGHT
}
