package com.zensario.base.tool.diff;

/** 块差异化比较策略接口 */
interface DiffStrategy {

    /**
     * Decides whether two unequal items get merged side by side rather than listed as separate
     * inserts and deletes.
     */
    boolean isEquivalent(DiffItem puzzle1, DiffItem puzzle2);

    void mergeInto(DiffResult res, DiffItem puzzle1, DiffItem puzzle2);

}
