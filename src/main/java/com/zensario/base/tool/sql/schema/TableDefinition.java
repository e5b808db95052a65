/*
 * Models one database table as an ordered list of columns plus its constraints, its indexes and
 * two flags, revisional and linked. The add methods for implicit columns append columns with fixed
 * names, types and sizes, and the XML reader calls them while it parses. createHistoryTables then
 * reads the flags and columns to derive companion tables, which the caller must register itself.
 * toCreateSql renders the columns in insertion order, validate enforces the 30-character name
 * limit and passes name checks on to each part, and toJson serialises the definition.
 */
package com.zensario.base.tool.sql.schema;

import com.zensario.base.tool.sql.DatabaseType;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonSerializable;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The definition of a database table.
 */
public final class TableDefinition implements JsonSerializable {

    private final String name;
    /**
     * Columns keep insertion order, which becomes the column order of CREATE TABLE; the getters
     * return these lists themselves, so changes made through them alter this definition.
     */
    private final List<Column> columns = new ArrayList<Column>();
    private final List<Constraint> constraints = new ArrayList<Constraint>();
    private final List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();

    /**
     * Both flags can only be switched on; they decide which companion tables createHistoryTables
     * builds.
     */
    private boolean revisional;
    private boolean linked;

    public TableDefinition(String name) {
        this.name = name;
        this.revisional = false;
    }

    public final String getName() {
        return name;
    }

    public final void addColumn(Column column) {
        columns.add(column);
    }

    /**
     * Returns the first column whose name equals the argument exactly, or null when none does.
     */
    public final Column getColumn(String name) {
        for (Column column : columns) {
            if (name.equals(column.getName())) {
                return column;
            }
        }
        return null;
    }

    public final List<Column> getColumns() {
        return columns;
    }

    /**
     * Each column writes its own definition for the given database type, separated by commas; e.g.
     * two columns give CREATE TABLE R_ORDER (def1, def2), with no trailing semicolon.
     */
    public final String toCreateSql(DatabaseType type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + name + " (");
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0) {
                sql.append(", ");
            }
            Column column = columns.get(i);
            column.appendDefinition(type, sql);
        }
        sql.append(")");
        return sql.toString();
    }

    public final void addConstraint(Constraint constraint) {
        constraints.add(constraint);
    }

    public final List<Constraint> getConstraints() {
        return constraints;
    }

    public final boolean hasSortColumn() {
        return hasColumn("R_SORT");
    }

    public final boolean hasUpdateTimeColumn() {
        return hasColumn("R_UPDATE_TIME");
    }

    public final boolean hasCreateTimeColumn() {
        return hasColumn("R_CREATE_TIME");
    }

    /**
     * Compares from the column side, so a null argument returns false instead of throwing.
     */
    public final boolean hasColumn(String name) {
        for (Column column : columns) {
            if (column.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public final void addIndex(IndexDefinition index) {
        indexes.add(index);
    }

    public final IndexDefinition getIndex(String name) {
        for (IndexDefinition index : indexes) {
            if (name.equals(index.getName())) {
                return index;
            }
        }
        return null;
    }

    public final List<IndexDefinition> getIndexes() {
        return indexes;
    }

    public final void setRevisional() {
        revisional = true;
    }

    public final boolean isRevisional() {
        return revisional;
    }

    public final void setLinked() {
        linked = true;
    }

    //--- implicit columns ------------------------------------------------------------------------------------------

    final void addIdColumn() {
        // The fourth argument is the nullability flag, so R_ID is created non-null, unlike the
        // other implicit columns, and it is the sole member of the primary key named <table>_PK.
        Column column = new Column("R_ID", "VARCHAR", 16, false);
        addColumn(column);

        Constraint pk = new Constraint(name + "_PK", Constraint.Type.PK);
        pk.addColumn(column);
        addConstraint(pk);
    }

    final void addCreateTimeColumn() {
        addColumn(new Column("R_CREATE_TIME", "TIMESTAMP", true));
    }

    final void addCreatorColumn() {
        addColumn(new Column("R_CREATOR", "VARCHAR", 50, true));
    }

    final void addUpdateTimeColumn() {
        addColumn(new Column("R_UPDATE_TIME", "TIMESTAMP", true));
    }

    final void addUpdaterColumn() {
        addColumn(new Column("R_UPDATER", "VARCHAR", 50, true));
    }

    final void addContentEditedTimeColumn() {
        addColumn(new Column("R_CONTENT_EDITED_TIME", "TIMESTAMP", true));
    }

    final void addNameColumn() {
        Column name = new Column("R_NAME", "VARCHAR", 100, true);
        name.setSupportUnicode(true);
        addColumn(name);
    }

    final void addValueColumn() {
        Column value = new Column("R_VALUE", "VARCHAR", 2000, true);
        value.setSupportUnicode(true);
        addColumn(value);
    }

    final void addKeyColumn() {
        addColumn(new Column("R_KEY", "VARCHAR", 100, true));
    }

    final void addTitleColumn() {
        Column title = new Column("R_TITLE", "VARCHAR", 2000, true);
        title.setSupportUnicode(true);
        addColumn(title);
    }

    /**
     * A blank name gives R_TYPE and a blank size gives 20; e.g. size="40" makes a VARCHAR column
     * of size 40, while a non-numeric size throws NumberFormatException.
     */
    final void addTypeColumn(String name, String size) {
        String finalName;

        if (StringUtils.isBlank(name)) {
            finalName = "R_TYPE";
        }
        else {
            finalName = AppUtils.columnNamer.ensureRPrefix(name);
        }

        int finalSize = 20;

        if (StringUtils.isNotBlank(size)) {
            finalSize = new Integer(size);
        }

        addColumn(new Column(finalName, "VARCHAR", finalSize, true));
    }

    final void addDescriptionColumn() {
        Column name = new Column("R_DESCRIPTION", "VARCHAR", 2000, true);
        name.setSupportUnicode(true);
        addColumn(name);
    }

    final void addConfigColumn() {
        Column name = new Column("R_CONFIG", "VARCHAR", 2000, true);
        name.setSupportUnicode(true);
        addColumn(name);
    }

    final void addLocaleColumn(String name) {
        Column column;

        // A blank name falls back to LOCALE; either way the name passes through ensureRPrefix and
        // the size is 8.
        if (StringUtils.isBlank(name)) {
            column = new Column(AppUtils.columnNamer.ensureRPrefix("LOCALE"), "VARCHAR", 8, true);
        }
        else {
            column = new Column(AppUtils.columnNamer.ensureRPrefix(name), "VARCHAR", 8, true);
        }

        addColumn(column);
    }

    public final void addTimeZoneColumn(String name) {
        Column column;

        if (StringUtils.isBlank(name)) {
            column = new Column(AppUtils.columnNamer.ensureRPrefix("TIME_ZONE"), "VARCHAR", 32, true);
        }
        else {
            column = new Column(AppUtils.columnNamer.ensureRPrefix(name), "VARCHAR", 32, true);
        }

        addColumn(column);
    }

    final void addEmailColumn(String name) {
        String finalName;

        if (StringUtils.isBlank(name)) {
            finalName = "R_EMAIL";
        }
        else {
            finalName = AppUtils.columnNamer.ensureRPrefix(name);
        }

        addColumn(new Column(finalName, "VARCHAR", 320, true));
    }

    final void addBooleanColumn(String name) {
        String finalName;

        if (StringUtils.isBlank(name)) {
            finalName = "R_BOOLEAN";
        }
        else {
            finalName = AppUtils.columnNamer.ensureRPrefix(name);
        }

        addColumn(new Column(finalName, "VARCHAR", 5, true));
    }

    /**
     * The size defaults to 20 when blank, as in addTypeColumn, but the name is always R_STATE.
     */
    final void addStateColumn(String size) {

        int finalSize = 20;

        if (StringUtils.isNotBlank(size)) {
            finalSize = new Integer(size);
        }

        addColumn(new Column("R_STATE", "VARCHAR", finalSize, true));
    }

    //--- table and column naming conventions --------------------------------------------------------------------

    /**
     * Creates the companion tables of this table: a "_L" link table if linked, a "_R" revision table if
     * revisional, and a "_L_R" link revision table if both.
     */
    public final List<TableDefinition> createHistoryTables() {
        List<TableDefinition> tables = new ArrayList<TableDefinition>();

        // The link table takes on the revisional flag but none of this table's columns; it holds
        // id, time and creator columns plus R_PREV_ID and R_NEXT_ID.
        if (linked) {
            TableDefinition link = new TableDefinition(name + "_L");
            if (revisional) {
                link.revisional = true;
            }
            link.addIdColumn();
            link.addCreateTimeColumn();
            link.addUpdateTimeColumn();
            link.addCreatorColumn();
            link.addColumn(new Column("R_PREV_ID", "VARCHAR", 16, true));
            link.addColumn(new Column("R_NEXT_ID", "VARCHAR", 16, true));

            String linkTableName = link.getName();
            // 24 characters plus _IX_ID (6) keeps the index name within 30; e.g.
            // R_CHAPTER_ELEMENT_3_L (21 characters) gives R_CHAPTER_ELEMENT_3_L_IX_ID.
            if (linkTableName.length() > 24) {
                linkTableName = linkTableName.substring(0, 24);
            }

            IndexDefinition index = new IndexDefinition(linkTableName + "_IX_ID");
            index.addColumn(link.getColumn("R_ID"));
            link.addIndex(index);
            tables.add(link);
        }

        if (revisional) {
            // The revision table begins with its own R_ID, R_CREATE_TIME and R_REVISION_TYPE, then
            // copies each column of this table except the create and update times.
            TableDefinition revision = new TableDefinition(name + "_R");

            revision.addIdColumn();
            revision.addCreateTimeColumn();
            revision.addColumn(new Column("R_REVISION_TYPE", "VARCHAR", 20, true));

            int idColumnCount = 1;

            // Reads the columns present at call time, so every column must be added before the
            // history tables are built.
            for (Column column : columns) {
                if (column.getName().equals("R_CREATE_TIME") ||
                    column.getName().equals("R_UPDATE_TIME")) {
                    continue;
                }

                Column newColumn;

                // can't have the same col name in this table so map the id col to a table specific name
                if (column.getName().equals(AppUtils.columnNamer.ensureRPrefix("ID"))) {
                    String colName = name + "_ID";
                    // All chapter element tables, numbered or not, map their id to the same
                    // R_CHAPTER_ELEMENT_ID, while e.g. R_ORDER maps R_ID to R_ORDER_ID.
                    if (name.startsWith("R_CHAPTER_ELEMENT")) {
                        colName = "R_CHAPTER_ELEMENT_ID";
                    }

                    // Copies keep type, size and nullability, so the renamed id stays non-null.
                    newColumn = new Column(colName, column.getType(), column.getSize(), column.isNullable());
                    revision.addColumn(newColumn);
                }
                else {
                    newColumn = new Column(column.getName(), column.getType(), column.getSize(), column.isNullable());
                    revision.addColumn(newColumn);
                }

                if (column.isSupportUnicode()) {
                    newColumn.setSupportUnicode(true);
                }

                // The test looks only at the last two letters, so every copied column whose name
                // ends in ID is indexed, the renamed id included.
                if (newColumn.getName().endsWith("ID")) {
                    String indexName = revision.getName();
                    // 19 characters plus _IX_GROUP (9) plus the counter stays within 30 while the
                    // counter has at most two digits; e.g. R_ORDER_R with R_ORDER_ID and then
                    // R_USER_ID gives R_ORDER_R_IX_GROUP1 and R_ORDER_R_IX_GROUP2.
                    if (indexName.length() > 19) {
                        indexName = indexName.substring(0, 19);
                    }

                    IndexDefinition index = new IndexDefinition(indexName + "_IX_GROUP" + idColumnCount++);
                    index.addColumn(newColumn);
                    revision.addIndex(index);
                }
            }

            tables.add(revision);
        }

        if (linked && revisional) {
            // Built only when both flags are set: R_GROUP is indexed, and the link revision itself
            // is held in a CLOB column.
            TableDefinition group = new TableDefinition(name + "_L" + "_R");
            group.addIdColumn();
            group.addCreatorColumn();
            group.addCreateTimeColumn();

            Column groupColumn = new Column("R_GROUP", "VARCHAR", 16, true);
            group.addColumn(groupColumn);

            String columnName = group.getName();
            // 21 characters plus _IX_GROUP (9) gives at most exactly 30.
            if (columnName.length() > 21) {
                columnName = columnName.substring(0, 21);
            }

            IndexDefinition index = new IndexDefinition(columnName + "_IX_GROUP");
            index.addColumn(groupColumn);
            group.addIndex(index);

            group.addColumn(new Column("R_REVISION_TYPE", "VARCHAR", 20, true));
            group.addColumn(new Column("R_LINK_REVISION", "CLOB", true));
            tables.add(group);
        }

        return tables;
    }

    final void validate() {
        // The limit applies to the full prefixed name, and a table failing it throws before any of
        // its columns, constraints or indexes are checked.
        if (name.length() > 30) {
            throw new IllegalArgumentException("length_of_name(" + name + ")_cannot_exceed_30");
        }

        for (Column column : columns) {
            column.validateName();
        }

        for (Constraint constraint : constraints) {
            constraint.validateName();
        }

        for (IndexDefinition index : indexes) {
            index.validateName();
        }
    }

    @Override
    public final String toString() {
        return name;
    }

    @Override
    public final JsonObject toJson(JsonMode mode) {
        // LIST mode gives the name and an array of the columns; any other mode gives the name
        // alone.
        if (mode == JsonMode.LIST) {
            JsonObject json = new JsonObject();
            json.putString("name", name);
            json.putValue("columns", JsonConverter.toJsonArray(columns));
            return json;
        }
        else {
            return new JsonObject("name", getName());
        }
    }
}
