/*
 * Builds an UPDATE on the link table of a LinkedModel class that sets the row's previous-id
 * column, its update time and, when a user is logged in, its creator, matched by R_ID. Before
 * building, the id is recorded on the request's transactional LinkRevisionTask. Only those three
 * columns go into the SET clause; other columns of the table are not written.
 */
package com.zensario.model.executor;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.LinkRevisionTask;
import com.zensario.model.LinkedModel;
import com.zensario.model.SchemaHelper;
import com.zensario.util.AppUtils;

import java.util.Set;

/** 此类用于修改Model的R_PREV_ID字段的值 */
public final class PrevIdUpdater extends Updater {
    private final String id, prevId;
    private final Class<? extends LinkedModel> linkClass;

    // 构造函数，创建内部实例
    public PrevIdUpdater(Class<? extends LinkedModel> linkClass, String id, String prevId) {
        this.linkClass = linkClass;
        this.id = id;
        this.prevId = prevId;
    }

    @Override
    protected StatementBuilder buildStatement() {
        // 跟踪被修订改变的模型
        var task = (LinkRevisionTask) RequestContext.findTransactional(LinkRevisionTask.class);
        // Every build records the id on the task, before the statement runs.
        task.addId(this.id);
        var builder = new StatementBuilder();
        // 将模型名称统一转为该模型在数据库中的关联表
        String table = AppUtils.columnNamer.getLinkName(this.linkClass);
        // 将表名拼入构建器
        builder.append("UPDATE").append(table);
        // 遍历该表的字段名称
        Set<String> names = SchemaHelper.columnNames(table);
        for (String name : names) {
            // Each setColumn is followed at once by its addParam, keeping bound parameters in the
            // same order as the SET columns.
            if (name.equals("R_UPDATE_TIME")) {
                // 写入SET子句的列
                this.setColumn(builder, name);
                // 将当前时间戳设定为预编译语句的参数
                builder.addParam(AppUtils.currentTimestamp());
            } else if (name.equals("R_PREV_ID")) {
                this.setColumn(builder, name);
                // The previous id is bound as a parameter in the column's type (resolveValue).
                builder.addParam(SchemaHelper.resolveValue(table, name, this.prevId));
            } else if (name.equals("R_CREATOR")) {
                // With no current user the creator column is left as it is.
                String currentUserId = AppUtils.getCurrentUserId();
                if (currentUserId != null) {
                    this.setColumn(builder, name);
                    builder.addParam(SchemaHelper.resolveValue(table, name, currentUserId));
                }
            }
        }
        // WHERE子句按ID匹配
        builder.append("WHERE").append("R_ID");
        // 直接写入参数值，或使用占位符
        if (ConnectionPool.isMsSql()) {
            // On SQL Server the id is written into the SQL as a quoted literal and no parameter is
            // added; elsewhere it is bound as the last parameter, after the SET values.
            builder.append(String.format("= %s", ConnectionPool.quoteValue(this.id)));
        } else {
            builder.append("= ?");
            builder.addParam(this.id);
        }
        builder.setId(this.id);
        return builder;
    }
}
