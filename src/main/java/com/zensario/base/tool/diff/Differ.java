/*
 * Produces the old and new comparison texts for inputs given at construction.
 */
package com.zensario.base.tool.diff;

/** 文本比较 */
public interface Differ {

    DiffResult diff();

}
