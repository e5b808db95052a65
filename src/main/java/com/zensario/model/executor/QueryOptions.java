/*
 * Holds the SQL text, table name and named string parameters of a query; subclasses choose columns
 * through setColumns and add parameters with putParameter.
 */
package com.zensario.model.executor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * QueryOptions 类是一个用于保存查询选项的类，包括SQL语句、表名和查询参数
 */
public abstract class QueryOptions {
    // 存放查询参数的映射，按插入顺序保存
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private String sql, tableName;

    // 设定需要查询的列
    public abstract void setColumns(List<String> columns);

    // 提取SQL语句
    public final String getSql() {
        return sql;
    }

    // 设置自定义SQL语句
    public final void setSql(String sql) {
        this.sql = sql;
    }

    // 提取表名
    public final String getTableName() {
        return tableName;
    }

    // 设置表名
    public final void setTableName(String tableName) {
        this.tableName = tableName;
    }

    // 添加单个键值
    protected final void putParameter(String name, String value) {
        // 以单引号开头的值去掉首尾两个字符
        if (Strings.CI.startsWith(value, "'")) {
            // Drops the first and last characters, so 'abc' becomes abc; the last character goes
            // even if it is not a quote. A null value is stored as is.
            value = StringUtils.substring(value, 1, value.length() - 1);
        }
        this.parameters.put(name, value);
    }

    // 获取参数映射表
    public final Map<String, String> getParameters() {
        return this.parameters;
    }
}
