/*
 * Builds an in-memory schema from an XML document: each table element becomes a TableDefinition
 * named with an R_ prefix, plus whatever companion history tables it asks for, and each index
 * element is then attached to a table already in the map. All tables are parsed before any index,
 * because index lookup searches only the map, which by then also holds the history tables.
 * CHAPTER_ELEMENT is expanded into nine numbered copies that share its columns and its indexes.
 * After loading, every table is validated, and the map the reader keeps as a field is itself
 * returned.
 */
package com.zensario.base.tool.sql.schema;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.zensario.util.AppUtils;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Read the XML defining the database schema and use it to create TableDefinitions.
 */
public final class SchemaXmlReader {

    /**
     * Shared by every call to parseTables and returned without copying, so a second call on the
     * same reader adds to, and overwrites entries from, the first; keys are the R_-prefixed table
     * names.
     */
    private final Map<String, TableDefinition> tables = new HashMap<String, TableDefinition>();

    public final Map<String, TableDefinition> parseTables(InputStream inputStream) {
        try {
            Document document = AppUtils.pageHelper.parse(inputStream);
            // getElementsByTagName finds table elements at any depth, in document order.
            NodeList tableList = document.getElementsByTagName("table");

            for (int i = 0; i < tableList.getLength(); i++) {
                Element tableElement = (Element) tableList.item(i);

                String tableName = tableElement.getAttribute("name");

                TableDefinition table = parseTable(tableName, tableElement);
                // Keyed by the prefixed name, so a table name that appears twice replaces the
                // earlier definition.
                tables.put(table.getName(), table);

                // History tables are derived from the columns parseTable has just added, so this
                // must follow it; they go into the same map so that index elements can target them
                // by name.
                for (TableDefinition aTable : table.createHistoryTables()) {
                    tables.put(aTable.getName(), aTable);
                }

                if ("CHAPTER_ELEMENT".equals(tableName)) {
                    // Create 9 more chapter element tables.
                    for (int j = 1; j < 10; j++) {
                        // Each pass re-reads the same element under CHAPTER_ELEMENT_1 to
                        // CHAPTER_ELEMENT_9, which createTable turns into R_CHAPTER_ELEMENT_1 and
                        // so on, and each copy gets its own history tables.
                        table = parseTable(String.format("%s_%d", tableName, j), tableElement);
                        tables.put(table.getName(), table);

                        for (TableDefinition aTable : table.createHistoryTables()) {
                            tables.put(aTable.getName(), aTable);
                        }
                    }
                }
            }

            NodeList indexList = document.getElementsByTagName("index");

            for (int i = 0; i < indexList.getLength(); i++) {
                Element indexElement = (Element) indexList.item(i);

                // The table attribute is written without the prefix; e.g. table="ORDER" looks up
                // R_ORDER, and table="ORDER_R" targets that table's revision table.
                String tableName = String.format("R_%s", indexElement.getAttribute("table"));

                addIndex(tableName, indexElement);

                // Indexes on the chapter element table or its history tables are repeated on the
                // numbered copies; substring(17) drops the 17 characters of R_CHAPTER_ELEMENT, so
                // R_CHAPTER_ELEMENT_R leaves the suffix _R and yields R_CHAPTER_ELEMENT_1_R to
                // R_CHAPTER_ELEMENT_9_R, while the base table leaves an empty suffix.
                if (tableName.startsWith("R_CHAPTER_ELEMENT")) {
                    String tableNameSuffix = tableName.substring(17);

                    // Create 9 more chapter element index.
                    for (int j = 1; j < 10; j++) {
                        tableName = String.format("R_CHAPTER_ELEMENT_%d%s", j, tableNameSuffix);

                        addIndex(tableName, indexElement);
                    }
                }
            }

            // Now that we've got everything loaded... perform some validation
            for (TableDefinition aTable : tables.values()) {
                // Runs only after all tables and indexes exist, so history tables and index names
                // are checked too; the first failure aborts the whole parse.
                aTable.validate();
            }

        }
        catch (Exception e) {
            // Every failure, whether an XML parse error, a non-numeric size, an index on an
            // unknown table or a failed validation, reaches the caller as a RuntimeException
            // wrapping the cause.
            throw new RuntimeException(e);
        }
        finally {
            // The stream is closed here on success and on failure alike, so the caller must not
            // reuse it.
            AppUtils.textHelper.closeQuietly(inputStream);
        }
        return tables;
    }

    /**
     * Adds the implicit columns through createTable, then walks the direct children in document
     * order, so the declared columns follow the implicit ones in that order; the node-type check
     * skips text and comment nodes.
     */
    private TableDefinition parseTable(String tableName, Element tableElement) {
        TableDefinition table = createTable(tableName, tableElement);

        NodeList children = tableElement.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            // Reset for each child so that a createIndex flag only sees the column built from that
            // same element.
            Column column = null;

            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element) children.item(i);

                if ("column".equals(childElement.getTagName())) {
                    String name = AppUtils.columnNamer.ensureRPrefix(childElement.getAttribute("name"));
                    String type = childElement.getAttribute("type");
                    String size = childElement.getAttribute("size");

                    if (StringUtils.isNotBlank(size)) {
                        // A size that is present but not numeric throws NumberFormatException
                        // here.
                        column = new Column(name, type, new Integer(size), true);
                    }
                    else {
                        column = new Column(name, type, true);
                    }

                    String val = childElement.getAttribute("supportUnicode");
                    // Only the exact text true enables Unicode; any other value, or no attribute,
                    // leaves the column as constructed.
                    if ("true".equals(val)) {
                        column.setSupportUnicode(true);
                    }

                    table.addColumn(column);
                }
                else if ("column-reference".equals(childElement.getTagName())) {
                    // The name comes from target unless a non-blank name attribute overrides it,
                    // then _ID is appended; e.g. target="USER" gives USER_ID before ensureRPrefix,
                    // typed VARCHAR of size 16, the same as R_ID.
                    String name = childElement.getAttribute("target");

                    String colName = childElement.getAttribute("name");
                    if (StringUtils.isNotBlank(colName)) {
                        name = colName;
                    }

                    column = new Column(AppUtils.columnNamer.ensureRPrefix(name + "_ID"), "VARCHAR", 16, true);
                    table.addColumn(column);
                }
                else if ("column-type".equals(childElement.getTagName())) {
                    String type = childElement.getAttribute("type");

                    // Each recognised type adds a fixed column through TableDefinition; a type
                    // matching none of these branches adds nothing.
                    if ("NAME".equals(type)) {
                        table.addNameColumn();
                    }
                    else if ("VALUE".equals(type)) {
                        table.addValueColumn();
                    }
                    else if ("KEY".equals(type)) {
                        table.addKeyColumn();
                    }
                    else if ("TITLE".equals(type)) {
                        table.addTitleColumn();
                    }
                    else if ("TYPE".equals(type)) {
                        table.addTypeColumn(childElement.getAttribute("name"), childElement.getAttribute("size"));
                    }
                    else if ("DESCRIPTION".equals(type)) {
                        table.addDescriptionColumn();
                    }
                    else if ("CONFIG".equals(type)) {
                        table.addConfigColumn();
                    }
                    else if ("LOCALE".equals(type)) {
                        table.addLocaleColumn(childElement.getAttribute("name"));
                    }
                    else if ("TIME_ZONE".equals(type)) {
                        table.addTimeZoneColumn(childElement.getAttribute("name"));
                    }
                    else if ("EMAIL".equals(type)) {
                        table.addEmailColumn(childElement.getAttribute("name"));
                    }
                    else if ("BOOLEAN".equals(type)) {
                        table.addBooleanColumn(childElement.getAttribute("name"));
                    }
                    else if ("STATE".equals(type)) {
                        table.addStateColumn(childElement.getAttribute("size"));
                    }
                }

                // Checked on every child element; the index is named from the table name, _IX_ and
                // the column name minus its first two characters, e.g. table R_ORDER with column
                // R_CODE gives R_ORDER_IX_CODE.
                String createIndex = childElement.getAttribute("createIndex");

                if ("true".equals(createIndex)) {
                    IndexDefinition index = new IndexDefinition(table.getName() + "_IX_" + column.getName().substring(2));
                    index.addColumn(column);
                    table.addIndex(index);
                }
            }
        }
        return table;
    }

    /**
     * isRevisional, isLinked and hasContent are off unless the attribute is exactly true, while
     * hasId, hasCreateTime, hasCreator and isUpdatable are on unless it is exactly false, so
     * leaving them out turns them on; columns are added in the order R_ID, R_CREATE_TIME,
     * R_CREATOR, R_UPDATE_TIME, R_UPDATER, R_CONTENT_EDITED_TIME.
     */
    private static TableDefinition createTable(String name, Element tableElement) {
        TableDefinition table = new TableDefinition(String.format("R_%s", name));

        String isRevisional = tableElement.getAttribute("isRevisional");
        if ("true".equals(isRevisional)) {
            table.setRevisional();
        }

        String isLinked = tableElement.getAttribute("isLinked");
		if ("true".equals(isLinked)) {
            table.setLinked();
        }

        String hasId = tableElement.getAttribute("hasId");
        if (!"false".equals(hasId)) {
            table.addIdColumn();
        }

        String hasCreateTime = tableElement.getAttribute("hasCreateTime");
        if (!"false".equals(hasCreateTime)) {
            table.addCreateTimeColumn();
        }

        String hasCreator = tableElement.getAttribute("hasCreator");
        if (!"false".equals(hasCreator)) {
            table.addCreatorColumn();
        }

        String isUpdatable = tableElement.getAttribute("isUpdatable");
        if (!"false".equals(isUpdatable)) {
            table.addUpdateTimeColumn();

            // hasUpdater is read only for updatable tables, so isUpdatable="false" drops both the
            // update time and the updater.
            String hasUpdater = tableElement.getAttribute("hasUpdater");
            if (!"false".equals(hasUpdater)) {
                table.addUpdaterColumn();
            }
        }

        String hasContent = tableElement.getAttribute("hasContent");
        if ("true".equals(hasContent)) {
            table.addContentEditedTimeColumn();
        }
        return table;
    }

    /**
     * The target table must already be in the map, including tables made by createHistoryTables;
     * otherwise an IllegalStateException names it.
     */
    private void addIndex(String tableName, Element indexElement) {
        TableDefinition table = getTable(tableName);
        if (table == null) {
            throw new IllegalStateException(String.format("Cannot find %1$s table for index", tableName));
        }

        String columnNames = indexElement.getAttribute("column");
        String indexName = indexElement.getAttribute("name");

        // Without a name the column list doubles as the name, e.g. column="CODE" on R_ORDER gives
        // R_ORDER_IX_CODE.
        if (StringUtils.isBlank(indexName)) {
            indexName = columnNames;
        }

        indexName = tableName + "_IX_" + indexName;
        // Names longer than 30 characters keep only their first 30, so two long index names on one
        // table that agree in those 30 end up identical.
        if (indexName.length() > 30) {
            indexName = indexName.substring(0, 30);
        }
        IndexDefinition index = new IndexDefinition(indexName);

        // Each comma-separated part passes through ensureRPrefix before lookup; parts are used
        // exactly as split, with no trimming of spaces.
        for (String indexedColumn : columnNames.split(",")) {
            index.addColumn(table.getColumn(AppUtils.columnNamer.ensureRPrefix(indexedColumn)));
        }

        table.addIndex(index);
    }

    private TableDefinition getTable(String tableName) {
        return tables.get(tableName);
    }
}
