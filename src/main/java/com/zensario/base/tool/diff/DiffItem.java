/*
 * Unit the engine compares, rendered with markup or as plain text.
 */
package com.zensario.base.tool.diff;

/** 块接口 */
interface DiffItem {

    CharSequence render(DiffType flag);

    CharSequence toPlainText();

}
