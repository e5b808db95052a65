/*
 * Streams the rows of one table that changed within a time range as JSON. The table name comes
 * from a request parameter, and the range bounds "from" and "to" come from the JSON body.
 * Validation happens in execute, while the query and output run later inside the response handler.
 * That handler holds a pooled connection for the whole streaming pass and converts each row's
 * columns by their JDBC type. The output has the shape
 * {"status":"success","table":{"tableName","to","values":[rows]}}.
 */
package com.zensario.api.domain;

import com.zensario.base.SchemaRegistry;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.schema.Column;
import com.zensario.base.tool.sql.schema.TableDefinition;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonStreamer;

import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.commons.lang3.StringUtils;

/**
 * Backup get table data api
 */
public class BackupTableCall extends ApiRequestHandler {

    @Override
    public void execute() {

        // Without a JSON body nothing is streamed and no response handler is set.
        final JsonObject json = getJsonBody();
        if (json == null) {
            return;
        }
        final String tableName = getParameter("tableName");
        final long from = json.getLong("from");
        final long to = json.getLong("to");

        // The definition is resolved before the handler runs; the handler uses its name and
        // columns to build both the query and each row's JSON.
        TableDefinition table = SchemaRegistry.getInstance().getSchema().getTable(tableName);

        // The work is deferred into a response handler so rows can be written straight to the
        // response writer as they are read.
        setResponseHandler(
            response -> {

                response.setContentType("application/json; charset=UTF-8");

                Connection conn = null;
                try {
                    JsonStreamer output = new JsonStreamer(response.getWriter());

                    // The connection is released in the finally block even when the query or
                    // writing fails; conn stays null if acquiring it throws.
                    conn = ConnectionPool.acquireConnection();
                    // The table name in the SQL comes from the schema definition. The time values
                    // are bound as parameters.
                    StringBuilder query = new StringBuilder(String.format("SELECT * FROM %s WHERE ", table.getName()));
                    // Tables that have R_UPDATE_TIME are filtered by last update; all others fall
                    // back to R_CREATE_TIME. The range is half-open, (from, to].
                    if (table.hasColumn("R_UPDATE_TIME")) {
                        query.append("R_UPDATE_TIME > ? AND R_UPDATE_TIME <= ?");
                    } else {
                        query.append("R_CREATE_TIME > ? AND R_CREATE_TIME <= ?");
                    }
                    try (PreparedStatement selectBookStmt = conn.prepareStatement(query.toString())) {
                        // The epoch-millisecond bounds from the body become SQL timestamps, so
                        // from=1000 binds to one second past the epoch.
                        selectBookStmt.setTimestamp(1, new Timestamp(from));
                        selectBookStmt.setTimestamp(2, new Timestamp(to));
                        try (ResultSet selectBookSet = selectBookStmt.executeQuery()) {
                            // The object wrapper is opened before any row is read, so "status" is
                            // already written when row iteration starts.
                            output.writeObject(
                                () -> {
                                    output.writeField("status", "success");
                                    output.writeField(
                                        "table",
                                        () -> output.writeObject(
                                            () -> {
                                                output.writeField("tableName", tableName);
                                                // The upper bound of the range is echoed back next
                                                // to the table name.
                                                output.writeField("to", to);
                                                output.writeField(
                                                        "values",
                                                        () -> output.writeArray(
                                                            () -> {
                                                                try {
                                                                    // Each row becomes its own JSON object, written as
                                                                    // one array element as it is read, so the whole
                                                                    // result set is never held in memory.
                                                                    while (selectBookSet.next()) {
                                                                        JsonObject valueJson = new JsonObject();
                                                                        for (Column column : table.getColumns()) {
                                                                            String name = column.getName();
                                                                            // Only CLOB, VARCHAR, BIGINT, TIMESTAMP and INTEGER
                                                                            // columns are written; columns of any other JDBC
                                                                            // type are left out of the row object.
                                                                            switch (column.getJdbcType()) {
                                                                                case Types.CLOB: {
                                                                                    Clob clob = selectBookSet.getClob(name);
                                                                                    if (clob != null) {
                                                                                        // CLOB positions are 1-based, so this reads the full
                                                                                        // text from the first character. The long length is
                                                                                        // cast to int.
                                                                                        String text = clob.getSubString(1, (int)clob.length());
                                                                                        if (text != null) {
                                                                                            valueJson.putString(name, text);
                                                                                        }
                                                                                    }
                                                                                    break;
                                                                                }
                                                                                case Types.VARCHAR: {
                                                                                    String text = selectBookSet.getString(name);
                                                                                    // Null, empty and whitespace-only strings are
                                                                                    // omitted rather than written as empty values.
                                                                                    if (StringUtils.isNotBlank(text)) {
                                                                                        valueJson.putString(name, text);
                                                                                    }
                                                                                    break;
                                                                                }
                                                                                case Types.BIGINT: {
                                                                                    long value = selectBookSet.getLong(name);
                                                                                    // getLong returns 0 for SQL NULL, so both NULL and a
                                                                                    // real 0 are omitted.
                                                                                    if (value != 0) {
                                                                                        valueJson.putLong(name, value);
                                                                                    }
                                                                                    break;
                                                                                }
                                                                                case Types.TIMESTAMP: {
                                                                                    Timestamp value = selectBookSet.getTimestamp(name);
                                                                                    if (value != null) {
                                                                                        // Timestamps are written as epoch milliseconds, in
                                                                                        // the same unit as the from/to bounds.
                                                                                        valueJson.putLong(name, value.getTime());
                                                                                    }
                                                                                    break;
                                                                                }
                                                                                case Types.INTEGER: {
                                                                                    int value = selectBookSet.getInt(name);
                                                                                    // As with BIGINT, both NULL and 0 are omitted.
                                                                                    if (value != 0) {
                                                                                        valueJson.putInt(name, value);
                                                                                    }
                                                                                    break;
                                                                                }
                                                                            }
                                                                        }
                                                                        output.writeElement(valueJson);
                                                                    }
                                                                } catch (SQLException e) {
                                                                    // The SQLException is wrapped in an unchecked
                                                                    // exception so it can leave the array-writing
                                                                    // callback.
                                                                    throw new RuntimeException(e);
                                                                }
                                                            }
                                                        )
                                                );
                                            }
                                        )
                                    );
                                }
                            );
                        }
                    }
                } catch (SQLException | IOException e) {
                    // Checked SQL and I/O failures are rethrown unchecked, after the finally block
                    // has released the connection.
                    throw new RuntimeException(e);
                } finally {
                    ConnectionPool.releaseConnection(conn);
                }
            }
        );
    }
}
