/*
 * Lists the four box sides, declared in top, right, bottom, left order.
 */
package com.zensario.theme;

public enum Side
{
    TOP,
    RIGHT,
    BOTTOM,
    LEFT
}
