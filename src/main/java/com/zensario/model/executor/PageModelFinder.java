/*
 * Reads one page of models for a class, optionally filtered by a Condition and ordered by an
 * OrderBy, into a PageList that also carries the page number, page size and total row count. The
 * total comes from a separate ModelQueries.count query run when the finder is built, so it
 * reflects the rows at construction time. findPage runs the parent finder's statement over a
 * scrollable result set, jumps past earlier pages and reads rows with the parent's readModel; find
 * delegates to it.
 */
package com.zensario.model.executor;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.PageList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

/** 分页查询实现类 */
public final class PageModelFinder<M extends Model> extends ModelFinder<M> {
    private final int page, pageSize, totalCount;
    private final Class<M> modelClass;

    // 构造函数，批量查询所有数据时调用
    public PageModelFinder(Class<M> modelClass, int page, int pageSize) {
        super(modelClass);
        this.modelClass = modelClass;
        this.page = page;
        this.pageSize = pageSize;
        // Counts every row of the class, since this constructor has no condition.
        this.totalCount = ModelQueries.count(modelClass);
    }

    // 构造函数，批量查询数据时调用
    public PageModelFinder(Class<M> modelClass, OrderBy orderBy, int page, int pageSize) {
        super(modelClass, orderBy);
        this.modelClass = modelClass;
        this.page = page;
        this.pageSize = pageSize;
        this.totalCount = ModelQueries.count(modelClass);
    }

    // 构造函数，按条件批量查询时调用
    public PageModelFinder(Class<M> modelClass, Condition condition, int page, int pageSize) {
        super(modelClass, condition);
        this.modelClass = modelClass;
        this.page = page;
        this.pageSize = pageSize;
        this.totalCount = ModelQueries.count(modelClass, condition);
    }

    // 构造函数，按条件批量查询数据时调用
    public PageModelFinder(Class<M> modelClass, Condition condition, OrderBy orderBy, int page, int pageSize) {
        super(modelClass, condition, orderBy);
        this.modelClass = modelClass;
        this.page = page;
        this.pageSize = pageSize;
        this.totalCount = ModelQueries.count(modelClass, condition);
    }

    /** 构建一个分页列表，支持结果集的前后滚动，具备随机访问的能力 */
    public PageList<M> findPage() {
        Connection connection = null;
        // Built before the try so the finally block logs the same statement.
        StatementBuilder builder = this.buildStatement();
        try {
            connection = ConnectionPool.acquireConnection();
            // 结果集可滚动且只读，以便直接跳到当前页
            try (var statement = connection.prepareStatement(builder.getSql(), ResultSet.TYPE_SCROLL_SENSITIVE,
                    ResultSet.CONCUR_READ_ONLY)) {
                // 将参数与预编译语句绑定
                SqlFactory.bindParams(statement, builder);
                // 存储查询结果
                try (var resultSet = statement.executeQuery()) {
                    // 使用一个集合对象存储分页查询结果数据
                    PageList<M> pageList = new PageList<>();
                    pageList.setPageSize(this.pageSize);
                    pageList.setPage(this.page);
                    pageList.setTotalCount(this.totalCount);
                    // 当page大于1后才有必要跳过之前的数据
                    if (this.pageSize * (this.page - 1) > 0) {
                        // absolute puts the cursor on the last row of the previous page, so the
                        // next call to next lands on the first row of this page: for page 3 with
                        // pageSize 10 it moves to row 20 and the loop reads rows 21 to 30. For
                        // page 1 the product is 0 and no jump is made.
                        resultSet.absolute(this.pageSize * (this.page - 1));
                    }
                    // 逐行读取当前页的数据
                    for (int i = 0; (i < this.pageSize) && resultSet.next(); i++) {
                        // The loop stops after pageSize rows or when rows run out, so the last
                        // page may be short, and a page past the end comes back empty because
                        // absolute leaves the cursor after the last row.
                        M model = this.readModel(resultSet, this.modelClass);
                        pageList.add(model);
                    }
                    return pageList;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // 若当前处于debug模式，则打印构建的SQL语句
            if (ConnectionPool.isMonitorActive()) {
                ConnectionPool.logSql("PageModelFinder#find", builder);
            }
            // 释放连接
            ConnectionPool.releaseConnection(connection);
        }
    }

    @Override
    public List<M> find() {
        return this.findPage();
    }
}
