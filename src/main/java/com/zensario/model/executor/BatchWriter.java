/*
 * Writes statements and linked models to the database in JDBC batches. executeStatements sends
 * literal SQL texts through a plain Statement. save first stores the models with one shared
 * prepared statement, adding revision rows for link-table classes. It then writes prev/next links
 * so the list order becomes a chain, and records that chain as a link revision for link tables.
 * executePrepared is the common step: one connection, one PreparedStatement, one bind and addBatch
 * per builder, then a single executeBatch.
 */
package com.zensario.model.executor;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.LinkedModel;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.RevisionType;
import com.zensario.model.SchemaHelper;
import com.zensario.util.AppUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class BatchWriter {

    /**
     * Each statement is first logged and recorded by SqlFactory, then turned into literal SQL
     * text; all texts are collected before a connection is taken, so a failure while building
     * leaves nothing half sent.
     */
    public static void executeStatements(List<StatementBuilder> statements) {
        List<String> sqls = statements.stream().map(statement -> {
            SqlFactory.logStatement(statement);
            SqlFactory.recordStatement(statement);
            return SqlFactory.interpolate(statement);
        }).toList();

        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();
            try (Statement st = connection.createStatement()) {
                sqls.forEach(sql -> {
                    try {
                        st.addBatch(sql);
                        if (ConnectionPool.isMonitorActive()) {
                            ConnectionPool.logSql("Batch#addBatch", sql);
                        }
                    }
                    catch (SQLException e) {
                        // The lambda cannot throw the checked SQLException, so it is wrapped; the
                        // outer catch does not see this exception, but finally still releases the
                        // connection.
                        throw new RuntimeException(e);
                    }
                });
                st.executeBatch();
                if (ConnectionPool.isMonitorActive()) {
                    ConnectionPool.logSql("Batch#executeBatch");
                }
            }
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
        finally {
            // Runs on every path, including when acquireConnection itself failed and connection is
            // still null.
            ConnectionPool.releaseConnection(connection);
        }
    }

    public static <M extends LinkedModel> void save(List<M> models) {
        save(models, false, null);
    }

    public static <M extends LinkedModel> void save(List<M> models, boolean preserveIds) {
        save(models, preserveIds, null);
    }

    public static <M extends LinkedModel> void save(List<M> models, boolean preserveIds, RevisionType revisionType) {
        // An empty list returns before any work. Saving must come before linking, since linkModels
        // reads the ids that saveModels may just have assigned.
        if (models.isEmpty()) {
            return;
        }
        saveModels(models, preserveIds);
        linkModels(models, revisionType);
    }

    private static <M extends Model> void saveModels(List<M> models, boolean preserveIds) {
        if (models.isEmpty()) {
            return;
        }

        M model = models.get(0);
        // The SQL text is taken from the first model and reused for every row, so the batch relies
        // on each model giving the same statement text; only the bound parameters differ.
        String sql = SqlFactory.forSave(model).getSql();
        List<StatementBuilder> statements = new ArrayList<>();
        for (M m : models) {
            if (!preserveIds) {
                // Without preserveIds every model gets a fresh random hex id before its builder is
                // made, replacing any id it had.
                m.setId(AppUtils.generateRandomHex());
            }
            statements.add(SqlFactory.forSave(m));
        }
        executePrepared(sql, statements);

        if (SchemaHelper.isLinkTable(model.getClass())) {
            // For link-table classes a second batch on a separate connection adds one revision
            // insert per model after the main rows are written.
            saveRelations(models);
        }
    }

    private static <M extends Model> void saveRelations(List<M> models) {
        String insertSql = SqlFactory.forRevisionInsert(models.get(0)).getSql();
        List<StatementBuilder> instances = new ArrayList<>();
        for (M model : models) {
            instances.add(SqlFactory.forRevisionInsert(model));
        }
        executePrepared(insertSql, instances);
    }

    private static <M extends LinkedModel> void linkModels(List<M> models, RevisionType revisionType) {
        M sample = models.get(0);
        // The first model's runtime class stands for the whole list, both for the join SQL and the
        // link-table check.
        Class<M> modelClass = (Class<M>)sample.getClass();
        boolean isLinkTable = SchemaHelper.isLinkTable(modelClass);

        // The placeholder strings only produce the statement text; the real ids are bound per
        // builder from the statements list.
        String sql = SqlFactory.forJoin(modelClass, "id", "prevId", "nextId").getSql();
        List<StatementBuilder> statements = new ArrayList<>();

        String prevId;
        String nextId;
        // chain of "id-prevId-nextId" entries recorded as a revision
        StringBuilder linkedChain = new StringBuilder();
        // For models A, B, C the joins are (A, null, B), (B, A, C), (C, B, null). For a link table
        // the chain reads "A-null-B,B-A-C,C-B-null", since StringBuilder prints null as "null".
        for (int i = 0; i < models.size(); i++) {
            if (i == 0) {
                prevId = null;
            } else {
                // A comma goes before every entry but the first.
                if (isLinkTable) linkedChain.append(",");
                prevId = models.get(i - 1).getId();
            }
            String id = models.get(i).getId();
            if (i == models.size() - 1) {
                nextId = null;
            } else {
                nextId = models.get(i + 1).getId();
            }
            if (isLinkTable) {
                linkedChain.append(id).append("-").append(prevId).append("-").append(nextId);
            }
            statements.add(SqlFactory.forJoin(modelClass, id, prevId, nextId));
        }
        if (isLinkTable) {
            String linkKey = ModelQueries.getLinkKey(modelClass);
            // The link key value is read from the first model only, and stays null when the class
            // has no link key.
            String linkKeyId = (linkKey == null) ? null : sample.getStringAttribute(linkKey);
            // The revision is recorded before the join batch runs; without a given type it is
            // INSERT.
            new LinkRevisionInserter(modelClass, linkedChain.toString(), linkKeyId,
                revisionType == null ? RevisionType.INSERT : revisionType).execute();
        }

        executePrepared(sql, statements);
    }

    private static void executePrepared(String sql, List<StatementBuilder> prepared) {
        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();
            try (PreparedStatement st = connection.prepareStatement(sql)) {
                prepared.forEach(statement -> {
                    try {
                        // Each builder's parameters are bound onto the shared statement and
                        // captured by addBatch before the next builder rebinds it.
                        SqlFactory.bindParams(st, statement);
                        st.addBatch();
                        if (ConnectionPool.isMonitorActive()) {
                            ConnectionPool.logSql("Batch#addBatch", statement);
                        }
                    }
                    catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                });
                st.executeBatch();
                if (ConnectionPool.isMonitorActive()) {
                    ConnectionPool.logSql("Batch#executeBatch");
                }
            }
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
        finally {
            ConnectionPool.releaseConnection(connection);
        }
    }
}
