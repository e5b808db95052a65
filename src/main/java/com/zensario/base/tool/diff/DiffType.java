package com.zensario.base.tool.diff;

/** 比较类型 */
public enum DiffType {

    /**
     * Used by DiffItem.render: INSERT wraps text in the 'added' span, DELETE in the 'deleted'
     * span; EQUAL gets no wrapping.
     */
    INSERT, // 新增元素
    DELETE, // 删除元素
    EQUAL // 没有变化

}
