/*
 * Selects the old or the new side in list lookups and table marking.
 */
package com.zensario.base.tool.diff;

/** 文本比较来源类型 */
public enum DifferOriginType {

    OLD,
    RECENT

}
