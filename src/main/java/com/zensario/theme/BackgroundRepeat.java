/*
 * Lists four background repeat values and declares no behavior.
 */
package com.zensario.theme;

public enum BackgroundRepeat
{
    REPEAT,
    REPEAT_X, 
    REPEAT_Y, 
    NO_REPEAT
}
