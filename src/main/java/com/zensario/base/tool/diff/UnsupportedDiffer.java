/*
 * A Differ whose diff always throws UnsupportedOperationException.
 */
package com.zensario.base.tool.diff;

public final class UnsupportedDiffer implements Differ {

    @Override
    public final DiffResult diff() {
        throw new UnsupportedOperationException("This is UnSupportTypeDiffer");
    }

}
