/*
 * Field kinds an ExtensionPoint can render, chosen from lowercase type strings.
 */
package com.zensario.html.layout;

public enum ExtensionPointType {
    TEXT,
    TEXTAREA,
    IMAGE,
    COLOR,
    COLORS,
    SIDEBAR_WIDTH,
    ;
}
