/*
 * Three constants with no behavior of their own: NEW_TAB, CURRENT and CONTEXT_MENU.
 */
package com.zensario.html.layout;

public enum OpenMode {
    NEW_TAB,
    CURRENT,
    CONTEXT_MENU,
    ;
}
