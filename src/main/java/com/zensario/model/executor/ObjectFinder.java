/*
 * Runs the prepared SQL of a StatementBuilder and turns each result row into a new instance of the
 * given class by reflection, matching each column to a declared field named by the camel-case form
 * of the column name. A connection is taken from ConnectionPool for the call and released in
 * finally, after the SQL is logged when monitoring is on. Any failure, including a column with no
 * matching field, is rethrown as a RuntimeException.
 */
package com.zensario.model.executor;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** 根据指定类，将结果集数据映射为模型，列将根据类中的字段名称进行匹配 */
public final class ObjectFinder<M> extends AbstractModelExecutor {
    private final StatementBuilder builder;
    private final Class<M> modelClass;

    // 创建内部实例
    public ObjectFinder(Class<M> modelClass, StatementBuilder builder) {
        this.builder = builder;
        this.modelClass = modelClass;
    }

    @Override
    protected StatementBuilder buildStatement() {
        // The statement is the one supplied at construction, returned unchanged.
        return builder;
    }

    /** 执行查询 */
    public List<M> find() {
        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();
            try (var statement = connection.prepareStatement(this.builder.getSql())) {
                // 设定JDBC的Statement每次向数据库取的数据数量
                statement.setFetchSize(ModelQueries.FETCH_SIZE);
                // 将参数与预编译语句绑定
                SqlFactory.bindParams(statement, this.builder);
                // 存储查询结果
                try (var resultSet = statement.executeQuery()) {
                    // 从结果集获得元信息
                    List<M> models = new ArrayList<>();
                    var metaData = resultSet.getMetaData();
                    // 使用while循环获得数据库中的数据
                    while (resultSet.next()) {
                        // Needs an accessible no-argument constructor; adding the model before its
                        // fields are filled is harmless because the list is returned only after
                        // the loop.
                        var model = this.modelClass.newInstance();
                        models.add(model);
                        // 循环获取每一列的数据，列索引从1开始
                        for (int i = 1; i <= metaData.getColumnCount(); i++) {
                            // 获得指定列的列名
                            var fileName = metaData.getColumnName(i);
                            // 通过反射机制获取该类所拥有的字段
                            Field field = this.modelClass.getDeclaredField(AppUtils.columnNamer.toCamelCase(fileName));
                            // 当字段为时间戳时，按时间戳读取其值
                            if (field.getType() == Timestamp.class) {
                                // getDeclaredField sees only fields declared on the class itself,
                                // so a column matching an inherited field fails the query.
                                // Timestamp fields are read with getTimestamp so the value set is
                                // a java.sql.Timestamp.
                                AppUtils.fieldAccessor.setField(field, model, resultSet.getTimestamp(i));
                            } else {
                                AppUtils.fieldAccessor.setField(field, model, resultSet.getObject(i));
                            }
                        }
                    }
                    return models;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // 若当前处于debug模式，则打印构建的SQL语句
            if (ConnectionPool.isMonitorActive()) {
                ConnectionPool.logSql("ObjectFinder#find", this.builder);
            }
            // 释放连接
            ConnectionPool.releaseConnection(connection);
        }
    }
}
