/*
 * Immutable pair of table and index sizes in bytes; the package-private constructor means only
 * classes in this package, such as the space readers, create instances.
 */
package com.zensario.system.domain;

/**
 * データベースのテーブルとインデックスの容量
 */
public final class SpaceSizes {
    private final long tableBytes;
    private final long indexBytes;

    /**
     * 指定された容量をバイト単位で表すインスタンスを生成する
     * @param tableBytes テーブルの容量（バイト）
     * @param indexBytes インデックスの容量（バイト）
     */
    SpaceSizes(long tableBytes, long indexBytes) {
        this.tableBytes = tableBytes;
        this.indexBytes = indexBytes;
    }

    public final long getTableBytes() {
        return tableBytes;
    }
    public final long getIndexBytes() {
        return indexBytes;
    }
}
