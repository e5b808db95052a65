package com.zensario.webpage;

/**
 * Option keys for web page export.
 */
public enum WebPageOption {
    COLUMN, COLOR, GAP, ICON, ROW, TARGET;

    /**
     * The key is the lowercase constant name, for example "column".
     */
    public final String key = toString().toLowerCase();
}
