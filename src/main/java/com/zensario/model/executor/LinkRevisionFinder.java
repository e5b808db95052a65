/*
 * Loads the revision records of a linked model from its revision table and expands each row into
 * several Revision objects. buildStatement selects every column of the table named by getRRefName,
 * filtered by the caller's Condition. find reads R_LINK_REVISION, R_CREATE_TIME, R_REVISION_TYPE
 * and R_CREATOR from each row, splits the revision text into entries, and copies that row's time
 * and strings onto every entry. Results keep row order, and within a row they keep entry order.
 */
package com.zensario.model.executor;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.Condition;
import com.zensario.model.LinkedModel;
import com.zensario.model.ModelQueries;
import com.zensario.model.Revision;
import com.zensario.util.AppUtils;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public final class LinkRevisionFinder extends AbstractModelExecutor{
    private final Class<? extends LinkedModel> modelClass;
    private final Condition condition;

    public LinkRevisionFinder(Class<? extends LinkedModel> modelClass, Condition condition) {
        this.modelClass = modelClass;
        this.condition = condition;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        StatementBuilder statementBuilder = new StatementBuilder();
        String rref = AppUtils.columnNamer.getRRefName(modelClass);
        statementBuilder.append("SELECT *");
        statementBuilder.append("FROM").append(rref);
        statementBuilder.appendCondition(condition);
        return statementBuilder;
    }

    public final List<Revision> find() {
        StatementBuilder statementBuilder = buildStatement();
        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();
            try (PreparedStatement statement = connection.prepareStatement(statementBuilder.getSql())) {
                statement.setFetchSize(ModelQueries.FETCH_SIZE);
                SqlFactory.bindParams(statement, statementBuilder);
                try (ResultSet resultSet = statement.executeQuery()) {
                    List<Revision> listResult = new ArrayList<>();
                    while (resultSet.next()) {
                        // These holders are reset for each row, so a column missing from the
                        // result leaves its holder null.
                        String linkRevision = null;
                        Timestamp createTime = null;
                        String revisionType = null;
                        String creator = null;

                        ResultSetMetaData metaData = resultSet.getMetaData();
                        for (int i = 1; i <= metaData.getColumnCount(); i++) {
                            String columnName = metaData.getColumnName(i);
                            // Column names are compared exactly, so the names the driver returns
                            // must match these upper-case strings; any other column is ignored.
                            if (columnName.equals("R_LINK_REVISION")) {
                                Object value = resultSet.getObject(i);
                                // A driver may return the revision text as a Clob. Its whole
                                // content is read starting at position 1, since JDBC Clob
                                // positions start at 1, with the length cast to int.
                                if (value instanceof Clob) {
                                    Clob revision = (Clob) value;
                                    linkRevision = revision.getSubString(1L, (int) revision.length());
                                } else {
                                    linkRevision = (String) value;
                                }
                            } else if (columnName.equals("R_CREATE_TIME")) {
                                createTime = resultSet.getTimestamp(i);
                            } else if (columnName.equals("R_REVISION_TYPE")) {
                                revisionType = resultSet.getString(i);
                            } else if (columnName.equals("R_CREATOR")) {
                                creator = resultSet.getString(i);
                            }
                        }
                        // The revision column holds comma-separated entries of three dash-separated ids
                        List<Revision> revisionList = new ArrayList<>();
                        // For example, "a-b-c,null-d-e" yields two Revisions, (a, b, c) and (null,
                        // d, e), because the literal text null becomes a Java null. An entry with
                        // fewer than three dash-separated parts throws
                        // ArrayIndexOutOfBoundsException, and an id that contains a dash is split
                        // further.
                        String[] idPairs = linkRevision.split(",");
                        for (String idPair : idPairs) {
                            Revision revision = new Revision();
                            String[] linkIds = idPair.split("-");
                            String id1 = linkIds[0].equals("null") ? null : linkIds[0];
                            String id2 = linkIds[1].equals("null") ? null : linkIds[1];
                            String id3 = linkIds[2].equals("null") ? null : linkIds[2];
                            revision.setLinkFirst(id1);
                            revision.setLinkSecond(id2);
                            revision.setLinkThird(id3);
                            revisionList.add(revision);
                        }
                        // Every Revision expanded from one row shares that row's create time and
                        // string column values.
                        for (Revision revision : revisionList) {
                            revision.setTimestamp(createTime);
                            revision.setAuthor(revisionType);
                            revision.setComment(creator);
                        }
                        listResult.addAll(revisionList);
                    }
                    return listResult;
                }
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            // SQL is logged only while the pool's monitor is active, on success and failure alike,
            // and the connection is released in either case.
            if (ConnectionPool.isMonitorActive()) {
                ConnectionPool.logSql("LinkRevisionFinder#find", statementBuilder);
            }
            ConnectionPool.releaseConnection(connection);

        }
    }
}
