/*
 * Serves the query-runner page and executes ad-hoc SQL from it. view hands the page the saved
 * query's JSON plus the editor version. run sorts the SQL by its leading keyword: an update is
 * answered with the affected-row count, and a query with column descriptors plus up to "limit"
 * rows as objects keyed by column name. Each path borrows a pool connection and returns it in
 * finally. The SQL is logged with the current user only after a run completes without throwing.
 */
package com.zensario.query.controller;

import com.zensario.AppVersion;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.query.Query;

import lombok.SneakyThrows;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.logging.Logger;

public class QueryRunnerController extends BaseController {

	private static final Logger logger = Logger.getLogger(QueryRunnerController.class.getName());

	public ViewResult view(Query query) {
		// The payload carries the saved query's id, name and code, plus the editor version the
		// page needs.
		JsonObject payload = query.toJson(JsonMode.SIMPLE);
		payload.putString("monacoEditorVersion", AppVersion.getMonacoEditorVersion());
		return new ViewResult("QueryRunner", payload);
	}

	@SneakyThrows
	public void run(JsonObject request) {
		String sql = request.getString("sql");
		String upperCaseSql = sql.toUpperCase();
		// The test runs on upper-cased text, so case does not matter, but the keyword must open
		// the string and be followed by a space. "delete from t" takes the update path, while
		// anything else, such as SELECT or text with leading whitespace, goes to the query branch.
		if (upperCaseSql.startsWith("INSERT ") || upperCaseSql.startsWith("UPDATE ") || upperCaseSql.startsWith("DELETE ") || upperCaseSql.startsWith("DROP ") || upperCaseSql.startsWith("ALTER ")) {
			Connection connection = null;
			try {
				connection = ConnectionPool.acquireConnection();
				try (Statement statement = connection.createStatement()) {
					// executeUpdate returns the affected-row count, which is 0 for DDL such as
					// DROP or ALTER.
					int changed = statement.executeUpdate(sql);
					writeJsonObject(response -> response.putInt("changed", changed));
				}
			} finally {
				ConnectionPool.releaseConnection(connection);
			}
		} else {
			// The limit caps how many rows are copied into the response, not what the database
			// executes.
			long limit = request.getLong("limit");
			Connection connection = null;
			try {
				connection = ConnectionPool.acquireConnection();
				try (Statement statement = connection.createStatement()) {
					// FETCH_SIZE is a hint for how many rows the driver fetches per round trip.
					statement.setFetchSize(ModelQueries.FETCH_SIZE);
					try (ResultSet resultSet = statement.executeQuery(sql)) {
						ResultSetMetaData metaData = resultSet.getMetaData();
						JsonObject payload = new JsonObject();
						int columnCount = metaData.getColumnCount();
						JsonArray columns = new JsonArray();
						payload.putValue("columns", columns);
						// JDBC columns are 1-based, hence i + 1. TIMESTAMP columns get unit
						// "dateTime" because their row values below are sent as epoch
						// milliseconds.
						for (int i = 0; i < columnCount; i++) {
							JsonObject column = new JsonObject();
							columns.addValue(column);
							String columnName = metaData.getColumnName(i + 1);
							// Two result columns with the same name, as in a join, produce
							// duplicate descriptors and share one key in each row object.
							column.putString("id", columnName);
							column.putString("name", columnName);
							int columnType = metaData.getColumnType(i + 1);
							if (columnType == Types.TIMESTAMP) {
								column.putString("unit", "dateTime");
							}
						}
						JsonArray data = new JsonArray();
						payload.putValue("data", data);
						while (resultSet.next()) {
							// The check runs after next(). With limit 2, rows one and two are
							// copied (the limit goes 2→1→0), and the third next() sees 0 and
							// stops. A limit of 0 or less returns the columns with an empty data
							// array.
							if (limit-- <= 0) {
								break;
							}
							JsonObject object = new JsonObject();
							data.addValue(object);
							for (int i = 0; i < columnCount; i++) {
								// Values are mapped by Java type. CLOBs are read in full as
								// strings, Integer and Long stay numeric, and Timestamps become
								// epoch milliseconds. Other non-null values such as BigDecimal or
								// Boolean are stringified, and SQL NULL leaves the key out of the
								// row.
								Object value = resultSet.getObject(i + 1);
								String columnName = metaData.getColumnName(i + 1);
								if (value instanceof Clob) {
									Clob clobValue = (Clob) value;
									// getSubString is 1-based and takes the length cast to int, so
									// the whole CLOB is copied into memory.
									object.putString(columnName, clobValue.getSubString(1, (int) clobValue.length()));
								} else if (value instanceof String) {
									object.putString(columnName, (String) value);
								} else if (value instanceof Integer) {
									object.putInt(columnName, (Integer) value);
								} else if (value instanceof Long) {
									object.putLong(columnName, (Long) value);
								} else if (value instanceof Timestamp) {
									object.putLong(columnName, ((Timestamp) value).getTime());
								} else if (value != null) {
									object.putString(columnName, value.toString());
								}
							}
						}
						writeJson(payload);
					}
				}
			} finally {
				ConnectionPool.releaseConnection(connection);
			}
		}
		// This line is reached only when the branch above finished without an exception, so failed
		// statements are not logged here.
		logger.info("query(" + sql + ")_run_by_" + currentUser());
	}

}
