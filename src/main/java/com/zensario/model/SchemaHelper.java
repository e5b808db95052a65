/*
 * Answers schema questions about tables and columns from SchemaRegistry's current schema and
 * converts string values to the Java type of their column. Missing tables or columns make most
 * lookups throw, but tableExists and columnExists return false instead. Null or blank values
 * become a NullableInt that carries the column's JDBC type code.
 */
package com.zensario.model;

import com.zensario.base.SchemaRegistry;
import com.zensario.base.tool.sql.schema.Column;
import com.zensario.base.tool.sql.schema.TableDefinition;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class SchemaHelper {

	/**
	 * Uses the columnNamer base name for the class as the table name.
	 */
	public static boolean tableExists(Class<? extends Model> modelClass) {
		return tableExists(AppUtils.columnNamer.getBaseName(modelClass));
	}

	public static boolean tableExists(String tableName) {
		final TableDefinition tableDefinition;

		if ((tableDefinition = SchemaRegistry.getInstance().getSchema().getTable(tableName)) != null) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean columnExists(String tableName, String columnName) {
		final TableDefinition tableDefinition;

		if ((tableDefinition = SchemaRegistry.getInstance().getSchema().getTable(tableName)) != null) {
			return tableDefinition.hasColumn(columnName);
		} else {
			return false;
		}
	}

	/**
	 * Returns whether the table has a sort column; it throws if the table is not in the schema, as
	 * do the other getTable-based checks below.
	 */
	public static boolean hasSingleKey(String tableName) {
		final TableDefinition tableDefinition = getTable(tableName);
		return tableDefinition.hasSortColumn();
	}

	public static boolean hasCompositeKey(String tableName) {
		final TableDefinition tableDefinition = getTable(tableName);
		return tableDefinition.hasUpdateTimeColumn();
	}

	public static boolean isView(String tableName) {
		final TableDefinition tableDefinition = getTable(tableName);
		return tableDefinition.hasCreateTimeColumn();
	}

	public static boolean isLinkTable(Class<? extends Model>  modelClass) {
		final String tableName = AppUtils.columnNamer.getBaseName(modelClass);
		final TableDefinition tableDefinition = getTable(tableName);
		return tableDefinition.isRevisional();
	}


	public static Set<String> columnNames(String tableName) {
		final TableDefinition tableDefinition = getTable(tableName);

		final List<Column> columns = tableDefinition.getColumns();
		final Set<String> columnNames = new HashSet<>();

		for (Column column : columns) {
			columnNames.add(column.getName());
		}

		return columnNames;
	}

	public static Object defaultValue(String tableName, String columnName) {

		return resolveValue(tableName, columnName, null); 
	}

	/**
	 * A null or blank string gives a NullableInt holding the column's JDBC type. A non-blank
	 * string is parsed by that type, and any other object is returned as it is. The column is
	 * looked up even for null, so an unknown column throws in every case except when the value is
	 * a non-String object.
	 */
	public static Object resolveValue(String tableName, String columnName, Object value) {
		// string to other type
		if (value == null) {
			return new NullableInt(columnType(tableName, columnName));
		}

		if (value instanceof String) {
			String StringValue = (String) value;

			if (StringUtils.isBlank(StringValue)) {
				return new NullableInt(columnType(tableName, columnName));
			}else {
				return parseValue(columnType(tableName, columnName), StringValue);
			}
		}
		
		return value;
	}

	/**
	 * For example, 42 on an INTEGER column gives Integer 42 and on a BIGINT column gives Long 42.
	 * TIMESTAMP text must follow the Timestamp.valueOf pattern, and text that does not fit its
	 * type throws. Other types keep the string.
	 */
	private static Object parseValue(final int SQLtype, final String StringValue) {

		if (SQLtype == java.sql.Types.TIMESTAMP) {
			return Timestamp.valueOf(StringValue);
		}

		if (SQLtype == java.sql.Types.BIGINT) {
			return Long.parseLong(StringValue);
		}
		if ((SQLtype == java.sql.Types.INTEGER)) {
			return Integer.parseInt(StringValue);
		}
		if (SQLtype == java.sql.Types.DOUBLE) {
			return Double.parseDouble(StringValue);
		}

		return StringValue;

	}

	private static int columnType(String tableName, String columnName) {
		final TableDefinition tableDefinition = getTable(tableName);
		final Column column;

		if ((column = tableDefinition.getColumn(columnName)) != null) {
			return column.getJdbcType();
		} else {
			throw new RuntimeException("Column[" + columnName + "] is not exist in Table[" + tableName + "] in Schema");
		}
	}

	private static TableDefinition getTable(String tableName) {
		final TableDefinition tableDefinition;

		if ((tableDefinition = SchemaRegistry.getInstance().getSchema().getTable(tableName)) != null) {
			return tableDefinition;
		} else {
			throw new RuntimeException("Table[" + tableName + "] is not exist in Schema");
		}
	}
}
