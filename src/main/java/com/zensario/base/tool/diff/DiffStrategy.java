/*
 * Decides pair equivalence and writes merged output for a matched pair.
 */
package com.zensario.base.tool.diff;

/** 块差异化比较策略接口 */
interface DiffStrategy {

    boolean isEquivalent(DiffItem oldItem, DiffItem newItem);

    void mergeInto(DiffResult res, DiffItem oldItem, DiffItem newItem);

}
