/*
 * Turns one database table's metadata into an HTML table. loadTable reads the metadata through
 * DatabaseTableLoader and rethrows SQLException unchecked. renderTable writes a header row and one
 * body row per table column, both following the column list of TableLayoutSpec. Layout keys @PK,
 * @FK, @INDEX and @ALL build their cell text from the keys and indexes matched to the column by
 * name. Any other key is read straight from the column's metadata, and cells with several entries
 * join them with newlines.
 */
package com.zensario.api.domain;

import com.zensario.base.tool.text.XmlWriter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

// 表 HTML 渲染器
final class TableHtmlRenderer {
    private final DatabaseTableLoader metadataReader;
    /**
     * Supplies both translated text and the column layout used for the header and every row.
     */
    private final TableLayoutSpec messages;

    TableHtmlRenderer(Locale locale, Connection conn) {
        metadataReader = new DatabaseTableLoader(conn);
        messages = new TableLayoutSpec(locale);
    }

    public final String translate(String message) {
        return messages.getOption(message);
    }

    // 加载表信息
    final TableInfo loadTable(String tableName) {
        try {
            return metadataReader.loadTable(tableName);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // 构建表的HTML字符串
    final String renderTable(TableInfo tableInfo) {
        XmlWriter xml;
        (xml = new XmlWriter()).openTag("table", "class", String.format("table column_count_%d", messages.getColumnCount()));

        // 表格标题
        xml.openTag("caption").openTag("code").appendText(tableInfo.getName()).openTag("/code").openTag("/caption");

        // 表头
        xml.openTag("thead");
        xml.openTag("tr");

        // 遍历表头信息
        messages.forEachColumn(item -> xml.openTag("th", "data-key", item.key)
                .openTag("div")
                .appendText(item.title)
                .openTag("/div")
                .openTag("/th"));
        xml.openTag("/tr");
        xml.openTag("/thead");

        // 表格内容
        xml.openTag("tbody");
        // Each metadata column becomes a row. Its cells iterate the same layout as the header, so
        // they line up under it.
        for (ValueMap column : tableInfo.getColumns()) {
            xml.openTag("tr");
            messages.forEachColumn(field -> {
                xml.openTag("td", "class", field.cssClass).openTag("div");
                // Each PK entry's describe text is appended with no separator.
                if ("@PK".equals(field.key)) {
                    for (KeyInfo rk : tableInfo.findKeysByColumn(column.getString("COLUMN_NAME"))) {
                        if (rk.getType() == KeyType.PK) {
                            xml.appendText(rk.describe());
                        }
                    }
                } else if ("@FK".equals(field.key)) {
                    // Only FK entries are shown, one per line, for example
                    // "fk_a(users#ID)\nfk_b(roles#ID)".
                    List<KeyInfo> fks = tableInfo.findKeysByColumn(column.getString("COLUMN_NAME"));
                    StringBuilder sb = new StringBuilder();
                    for (KeyInfo rk : fks) {
                        if (rk.getType() == KeyType.FK) {
                            if (sb.length() != 0) {
                                sb.append("\n");
                            }
                            sb.append(rk.describe());
                        }
                    }
                    if (sb.length() > 0) {
                        xml.appendObject(sb);
                    }
                } else if ("@INDEX".equals(field.key)) {
                    List<IndexInfo> indexes = tableInfo.findIndexesByColumn(column.getString("COLUMN_NAME"));
                    StringBuilder sb = new StringBuilder();
                    for (IndexInfo index : indexes) {
                        if (sb.length() != 0) {
                            sb.append("\n");
                        }
                        sb.append(index.getIndexName());
                    }
                    if (sb.length() > 0) {
                        xml.appendObject(sb);
                    }
                } else if ("@ALL".equals(field.key)) {
                    // Lists every key with its type prefix, then every index with "(IX)", for
                    // example "(PK)pk_users\n(IX)idx_name". Order follows the lists in TableInfo.
                    StringBuilder sb = new StringBuilder();
                    List<KeyInfo> fks = tableInfo.findKeysByColumn(column.getString("COLUMN_NAME"));
                    for (KeyInfo rk : fks) {
                        if (sb.length() != 0) {
                            sb.append("\n");
                        }
                        sb.append(String.format("(%s)%s", rk.getType(), rk.describe()));
                    }
                    List<IndexInfo> indexes = tableInfo.findIndexesByColumn(column.getString("COLUMN_NAME"));
                    for (IndexInfo index : indexes) {
                        if (sb.length() != 0) {
                            sb.append("\n");
                        }
                        sb.append(String.format("(IX)%s", index.getIndexName()));
                    }
                    if (sb.length() > 0) {
                        xml.appendObject(sb);
                    }
                } else {
                    // Any other layout key names a metadata field of this column row.
                    xml.appendText(column.getString(field.key));
                }
                xml.openTag("/div").openTag("/td");
            });
            xml.openTag("/tr");
        }
        xml.openTag("/tbody");
        xml.openTag("/table");
        return xml.toString();
    }
}
