package com.zensario.theme.numbering;

/**
 * Kind of content being written.
 */
public enum WritingMode {
    /**
     * Writing modes in declaration order.
     */
    NORMAL, NOTE, IMAGE, TABLE, CODE
}
