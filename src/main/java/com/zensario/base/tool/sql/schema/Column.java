package com.zensario.base.tool.sql.schema;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonSerializable;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Schema column description. Every field except supportUnicode is fixed at construction.
 */
public final class Column implements JsonSerializable {

    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String VARCHAR = "VARCHAR";
    public static final String LONG_VARCHAR = "LONG VARCHAR";
    public static final String CLOB = "CLOB";
    public static final String INTEGER = "INTEGER";
    public static final String BIGINT = "BIGINT";

    /**
     * These maps are used as sets; only the keys matter and every value is null.
     */
    private static final Map<String, Void> sizedTypes = new HashMap();
    private static final Map<String, Void> numericTypes = new HashMap();

    static {
        // VARCHAR is the only type that gets a "(size)" suffix.
        sizedTypes.put(VARCHAR, null);

        numericTypes.put(INTEGER, null);
        numericTypes.put(BIGINT, null);
    }

    private final String name;
    private final String type;
    private final String realType;
    private final int size;
    private final boolean nullable;
    private boolean supportUnicode;

    /**
     * Initializes a nullable column with a name and a type
     */
    public Column(String name, String type) {
        this(name, type, -1, true);
    }

    /**
     * Initializes a named column
     *
     * @param name     column name e.g. NAME
     * @param nullable whether the column can contain null values
     */
    public Column(String name, String type, boolean nullable) {
        this(name, type, -1, nullable);
    }

    /**
     * @param name     column name e.g. NAME
     * @param type     logical type e.g. VARCHAR
     * @param size     column length
     * @param nullable whether the column can contain null values
     */
    public Column(String name, String type, int size, boolean nullable) {
        this(name, type, type, size, nullable);
    }

    /**
     * @param name     column name e.g. NAME
     * @param type     logical type e.g. VARCHAR
     * @param realType actual column type
     * @param size     column length
     * @param nullable whether the column can contain null values
     */
    public Column(String name, String type, String realType, int size, boolean nullable) {
        this.name = name;
        this.type = type;
        this.realType = realType;
        this.size = size;
        this.nullable = nullable;
    }

    /**
     * @return the column name e.g. NAME
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the logical data type: "VARCHAR", "LONG VARCHAR", etc.
     */
    public final String getType() {
        return type;
    }

    /**
     * Returns one of the java.sql.Types integer values, e.g. Types.VARCHAR
     */
    public final int getJdbcType() {
        // LONG VARCHAR and VARCHAR both map to Types.VARCHAR. Any other type throws, and
        // validateName relies on that to reject unsupported types.
        switch (type) {
            case INTEGER:
                return Types.INTEGER;
            case VARCHAR:
            case LONG_VARCHAR:
                return Types.VARCHAR;
            case BIGINT:
                return Types.BIGINT;
            case TIMESTAMP:
                return Types.TIMESTAMP;
            default:
                if (CLOB.equals(type)) return Types.CLOB;

                throw new RuntimeException(type + " is not supported");
        }
    }

    /**
     * @return the column size
     */
    public final int getSize() {
        return size;
    }

    /**
     * Returns whether this column can contain null values
     */
    public final boolean isNullable() {
        return nullable;
    }

    /**
     * Returns whether the VARCHAR column needs unicode (DEFAULT FALSE)
     */
    public final boolean isSupportUnicode() {
        return supportUnicode;
    }

    /**
     * Marks the column as unicode-enabled - helps identifying between varchar and nvarchar
     *
     * @param supportUnicode whether the column is unicode-enabled
     */
    public final void setSupportUnicode(boolean supportUnicode) {
        this.supportUnicode = supportUnicode;
    }

    public final String toColumnDefinition(DatabaseType databaseType) {
        StringBuilder sb = new StringBuilder();
        appendDefinition(databaseType, sb);
        return sb.toString();
    }

    final void appendDefinition(DatabaseType dbType, StringBuilder sb) {
        sb.append(name).append(' ').append(getPhysicalType(dbType));

        appendLengthAndNullability(dbType, sb);
    }

    /**
     * Types not listed here pass through unchanged. For example, TIMESTAMP stays TIMESTAMP on
     * Oracle, and BIGINT stays BIGINT on MS SQL.
     */
    final String getPhysicalType(DatabaseType dbType) {
        // database specific type mapping
        String physicalType = this.type;

        if (DatabaseType.ORACLE == dbType) {
            if (VARCHAR.equals(this.type))
                physicalType = supportUnicode ? "NVARCHAR2" : "VARCHAR2";
            else if (INTEGER.equals(this.type))
                physicalType = "NUMBER(10)";
            else if (BIGINT.equals(this.type))
                physicalType = "NUMBER(19)";
            else if (LONG_VARCHAR.equals(this.type) || CLOB.equals(this.type))
                physicalType = "NCLOB";
        } else if (DatabaseType.MS_SQL == dbType) {
            if (INTEGER.equals(this.type))
                physicalType = "INT";
            else if (TIMESTAMP.equals(this.type))
                physicalType = dbType.isSupportDatetime2() ? "DATETIME2" : "DATETIME";
            else if (LONG_VARCHAR.equals(this.type) || CLOB.equals(this.type))
                physicalType = "NVARCHAR(MAX)";
            else if (VARCHAR.equals(this.type) && supportUnicode)
                physicalType = "NVARCHAR";
        } else if (DatabaseType.MY_SQL == dbType) {
            if (INTEGER.equals(this.type))
                physicalType = "INT";
            else if (LONG_VARCHAR.equals(this.type))
                physicalType = "TEXT";
            else if (CLOB.equals(this.type))
                physicalType = "MEDIUMTEXT";         //Can handle up to 16 MB data
            else if (VARCHAR.equals(this.type) && size > 255)
                // A VARCHAR counts in full (4 bytes a character in utf8mb4) against the 65,535-byte
                // row; TEXT(n) does not, and the server picks TEXT or MEDIUMTEXT to hold n characters.
                physicalType = "TEXT";
        } else if (DatabaseType.H2 == dbType) {
            if (LONG_VARCHAR.equals(this.type))
                physicalType = "VARCHAR";
        }

        return physicalType;
    }

    private void appendLengthAndNullability(DatabaseType dbType, StringBuilder sb) {
        // generic length for supported data type
        if (sizedTypes.containsKey(type.toUpperCase()))
            sb.append("(").append(size).append(")");
        else {
            if (LONG_VARCHAR.equals(this.type) && dbType == DatabaseType.H2) {
                sb.append("(32700)");
            }
        }

        if (!nullable)
            sb.append(" NOT NULL");
        // Nullable is the default, hence need to do nothing if allowed
    }

    public final boolean isSized() {
        return sizedTypes.containsKey(type.toUpperCase());
    }

    public final boolean differsFrom(Column other) {
        if (!this.name.equals(other.name))
            return true;

        // A type difference is ignored when this type is CLOB or the other type is the literal
        // "LONG VARCHAR / CLOB".
        if (!this.type.equals(other.type)) {
            if (!CLOB.equals(this.type) && !"LONG VARCHAR / CLOB".equals(other.type))
                return true;
        }

        // Size differences are ignored for LONG VARCHAR. Returning false here also skips the
        // nullability and unicode checks.
        if (this.size != other.size) {
            if (!LONG_VARCHAR.equals(type))
                return true;

            return false;
        }

        if (this.nullable != other.nullable)
            return true;

        // Will only come here if all above factors are same
        return this.needsUnicodeChange(other);
    }

    /**
     * Applies only on MS SQL and Oracle. Turning unicode on counts as a change; turning it off
     * never does.
     */
    public final boolean needsUnicodeChange(Column before) {
        if (ConnectionPool.isMsSqlOrOracle() && this.supportUnicode && !before.supportUnicode)
            return true;

        return false;
    }

    /**
     * MS SQL refuses ALTER COLUMN on an indexed column whose type changes (VARCHAR to NVARCHAR
     * included), so the indexes on it are dropped before the change and added back after it.
     */
    public final boolean requiresIndexRebuild(Column before) {
        return ConnectionPool.isMsSql() && (!this.type.equals(before.type) || this.needsUnicodeChange(before));
    }

    final void validateName() {
        // Check column data type validity
        getJdbcType();

        if (name.length() > 30)
            throw new IllegalArgumentException("Length of name(" + name + ") cannot exceed 30");
    }

// JsonSerializable methods
//
    @Override
    public final JsonObject toJson(JsonMode mode) {
        JsonObject json = new JsonObject();

        json.putString("name", name);
        json.putString("type", type);
        json.putInt("jdbcType", getJdbcType());
        // The physical type depends on the database that is active when serializing, not on the
        // one the column was built for.
        json.putString("physicalType", getPhysicalType(ConnectionPool.getDatabaseType()));
        json.putString("realType", realType);

        json.putInt("size", size);
        json.putBoolean("nullable", nullable);
        json.putBoolean("supportUnicode", supportUnicode);

        return json;
    }

    public final String toString() {
        return name + " " + type;
    }
}
