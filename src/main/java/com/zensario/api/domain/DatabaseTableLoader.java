/*
 * Reads JDBC catalog metadata for one table into a TableInfo. loadTable runs four metadata queries
 * in turn (columns, primary keys, imported foreign keys and indexes) and copies each result row
 * field by field into a ValueMap, KeyInfo or IndexInfo. The key and index rows use the field-name
 * lists built once in the static initializer. The column field names are instead taken from the
 * driver's result metadata on the first call and cached on the instance for later calls. After all
 * rows are added, keys and indexes are sorted before the table is returned.
 */
package com.zensario.api.domain;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class DatabaseTableLoader {

    private static final List<String> columnFields = new ArrayList<>();
    /**
     * Labels copied from each getPrimaryKeys row; like the other lists here it is static, shared
     * by all instances and only written during class initialisation.
     */
    private static final List<String> primaryKeyFields = new ArrayList<>();
    /**
     * Labels of getImportedKeys rows, which describe this table's foreign-key columns and the
     * primary-key columns they reference; KEY_SEQ gives the position within a multi-column key.
     */
    private static final List<String> foreignKeyFields = new ArrayList<>();
    /**
     * Labels of getIndexInfo rows; a row whose TYPE is tableIndexStatistic carries table
     * statistics rather than an index column.
     */
    private static final List<String> indexFields = new ArrayList<>();

    static {
        columnFields.add("TABLE_CAT"); // java.lang.String => テーブルカタログ (null を含んでいる場合があります)
        columnFields.add("TABLE_SCHEM"); // java.lang.String => テーブルスキーマ (null を含んでいる場合があります)
        columnFields.add("TABLE_NAME"); // java.lang.String => テーブル名
        columnFields.add("COLUMN_NAME"); // java.lang.String => カラム名
        columnFields.add("DATA_TYPE"); // int => java.sql.Types のSQLタイプ
        columnFields.add("TYPE_NAME"); // java.lang.String => データソースに依存するタイプ名。DISTINCT タイプまたは構造化 (STRUCT) タイプの場合、完全修飾（fully-qualified）タイプ名です。
        columnFields.add("COLUMN_SIZE"); // int => カラムサイズ。 文字データや日時データ型の場合は最大文字数となります。数値データ型の場合は最大精度となります。
        columnFields.add("BUFFER_LENGTH"); // 未使用
        columnFields.add("DECIMAL_DIGITS"); // int => 小数点以下桁数。 null が許されることもあります。
        columnFields.add("NUM_PREC_RADIX"); // int => 基数（10進数と2進数は一般的な値ですが他の基数になることもあります）
        columnFields.add("NULLABLE"); // int => null を許可するか：columnNoNulls - null を許可しない。columnNullable - null を許可する。columnNullableUnknown - null か否かが不明。
        columnFields.add("REMARKS"); // java.lang.String => カラムの説明（null を許すか？）
        columnFields.add("COLUMN_DEF"); // java.lang.String => デフォルト値（null を許すか？）
        columnFields.add("SQL_DATA_TYPE"); // int => 未使用
        columnFields.add("SQL_DATETIME_SUB"); // int => 未使用
        columnFields.add("CHAR_OCTET_LENGTH"); // int => char 型の場合の最大バイト数
        columnFields.add("ORDINAL_POSITION"); // int => テーブル内のカラムのインデックス（1始まり）
        columnFields.add("IS_NULLABLE"); // java.lang.String => "NO" は null カラムなし。"YES" は null カラムありか不明か。空文字は null か否か不明。
        columnFields.add("SCOPE_CATALOG"); // java.lang.String => REF 属性のスコープテーブルのカタログ（null を許可することもあります）
        columnFields.add("SCOPE_SCHEMA"); // java.lang.String => REF 属性のスコープテーブルのスキーマ（null を許可することもあります）
        columnFields.add("SCOPE_TABLE"); // java.lang.String => REF 属性のスコープテーブルの名前（null を許可することもあります）
        columnFields.add("SOURCE_DATA_TYPE"); // short => DATA_TYPE が java.sql.Types.DISTINCT または java.sql.Types.REF の場合のソースデータ型
        columnFields.add("IS_AUTOINCREMENT"); // YES／NO
        columnFields.add("IS_GENERATEDCOLUMN"); // YES／NO

        primaryKeyFields.add("TABLE_CAT");
        primaryKeyFields.add("TABLE_SCHEM");
        primaryKeyFields.add("TABLE_NAME");
        primaryKeyFields.add("COLUMN_NAME");
        primaryKeyFields.add("KEY_SEQ");
        primaryKeyFields.add("PK_NAME");

        foreignKeyFields.add("PKTABLE_CAT");
        foreignKeyFields.add("PKTABLE_SCHEM");
        foreignKeyFields.add("PKTABLE_NAME");
        foreignKeyFields.add("PKCOLUMN_NAME");
        foreignKeyFields.add("FKTABLE_CAT");
        foreignKeyFields.add("FKTABLE_SCHEM");
        foreignKeyFields.add("FKTABLE_NAME");
        foreignKeyFields.add("FKCOLUMN_NAME");
        foreignKeyFields.add("KEY_SEQ");
        foreignKeyFields.add("UPDATE_RULE");
        foreignKeyFields.add("DELETE_RULE");
        foreignKeyFields.add("FK_NAME");
        foreignKeyFields.add("PK_NAME");

        indexFields.add("TABLE_CAT");
        indexFields.add("TABLE_SCHEM");
        indexFields.add("TABLE_NAME");
        indexFields.add("NON_UNIQUE");
        indexFields.add("INDEX_QUALIFIER");
        indexFields.add("INDEX_NAME");
        indexFields.add("TYPE");
        indexFields.add("ORDINAL_POSITION");
        indexFields.add("COLUMN_NAME");
        indexFields.add("ASC_OR_DESC");
        indexFields.add("CARDINALITY");
        indexFields.add("PAGES");
        indexFields.add("FILTER_CONDITION");
    }

    /**
     * Not closed here; the caller owns the connection's lifetime.
     */
    private final Connection connection;

    /**
     * Column labels of the getColumns result as reported by the driver, captured on the first
     * loadTable call and reused for every later call on this instance.
     */
    private List<String> columnNames;

    public DatabaseTableLoader(Connection connection) {
        this.connection = connection;
    }

    /**
     * Null catalog and schema arguments match any catalog and schema. getColumns treats tableName
     * as a LIKE pattern, so '_' or '%' in it act as wildcards, while the key and index queries
     * take it as an exact name. Each ResultSet is closed before the next query opens its own.
     */
    final TableInfo loadTable(final String tableName) throws SQLException {

        // The final null column-name pattern returns every column of the matched tables.
        ResultSet result = connection.getMetaData().getColumns(null, null, tableName, null);

        // The labels come from the result's own metadata, so every column the driver returns,
        // including any extra vendor columns, is copied into each row map.
        if (result != null && columnNames == null) {
            columnNames = new ArrayList<>();
            ResultSetMetaData meta = result.getMetaData();
            int max = result.getMetaData().getColumnCount();
            for (int i = 1; i <= max; i++) {
                columnNames.add(meta.getColumnName(i));
            }
        }

        // カラムの読み込み

        final List<String> columns = columnNames;

        final TableInfo table = new TableInfo(tableName);

        while (result.next()) {
            ValueMap map = new ValueMap();

            // The map is added before it is filled; the table keeps the same object, so the values
            // put below still reach it.
            table.addColumn(map);

            // getObject by label returns each value as the driver's Java object, or null where the
            // field is SQL NULL.
            for (String name : columns) {
                map.put(name, result.getObject(name));
            }
        }

        result.close();

        // Primary キーの読み込み

        result = connection.getMetaData().getPrimaryKeys(null, null, tableName);

        // Each row is one key column, so a two-column primary key yields two KeyInfo entries with
        // KEY_SEQ 1 and 2.
        while (result.next()) {
            KeyInfo key = new KeyInfo(KeyType.PK);

            for (String name : primaryKeyFields) {
                key.setValue(name, result.getObject(name));
            }

            table.addKey(key);
        }

        result.close();

        // 関連キーの読み込み

        result = connection.getMetaData().getImportedKeys(null, null, tableName);

        while (result.next()) {
            KeyInfo key = new KeyInfo(KeyType.FK);

            for (String name : foreignKeyFields) {
                key.setValue(name, result.getObject(name));
            }

            table.addKey(key);
        }

        result.close();

        // インデックスの読み込み

        result = connection.getMetaData().getIndexInfo(null, null, tableName, false, false);

        // The unique=false argument above lists non-unique indexes too, and approximate=false asks
        // for exact CARDINALITY and PAGES values.
        while (result.next()) {
            IndexInfo index = new IndexInfo();

            for (String name : indexFields) {
                index.setValue(name, result.getObject(name));
            }

            table.addIndex(index);
        }

        result.close();

        // Ordering is left to TableInfo and runs only after every key and index has been added.
        table.sortKeysAndIndexes();

        return table;
    }

}
