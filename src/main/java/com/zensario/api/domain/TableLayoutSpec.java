/*
 * Builds the column layout and table options for generated tables from a JSON definition. The
 * constructor loads that JSON, preferring the HTML of a WebPage and falling back to a bundled
 * base_table.json resource. It then turns each entry of the columns array into a ColumnSpec with a
 * localized title and CSS classes. Callers read the result through forEachColumn, getColumnCount
 * and getOption, and nothing changes after construction.
 */
package com.zensario.api.domain;

import com.zensario.book.page.WebPage;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

class TableLayoutSpec {

    private static final Logger logger = Logger.getLogger(TableLayoutSpec.class.getName());

    private final List<ColumnSpec> columns = new ArrayList<>();
    private final Map<String, String> options = new HashMap<>();

    /**
     * Title lookup order: a plain string name, else the name object's entry for the locale's
     * language, else its English entry, else the key itself.
     */
    TableLayoutSpec(Locale locale) {
        final JsonObject baseTable = loadBaseTable();

        baseTable.forEachObject("columns", item -> {
            final String key = item.getString("key");

            String name = item.getString("name");

            if (name == null) {
                final JsonObject prop = item.getObject("name");

                if (prop != null) {
                    name = prop.getString(locale.getLanguage());

                    if (name == null) {
                        name = prop.getString(Locale.ENGLISH.getLanguage());
                    }
                }
            }

            // Example: key #note with no usable name yields the title note, while key COLUMN_NAME
            // stays COLUMN_NAME; a null key leaves the title null.
            if (StringUtils.isBlank(name)) {
                name = key; // key と name は同じにする

                if (key != null) {
                    if (name.startsWith("@") || name.startsWith("#")) { // 特殊ルールの場合
                        name = name.substring(1);
                    }
                }
            }

            final ColumnSpec column = new ColumnSpec();

            column.key = key;
            column.title = name;

            String clazz = null;
            final String align = item.getString("align");

            if (align != null) {
                switch (align) {
                    case "left":
                        clazz = "to_left";
                        break;
                    case "right":
                        clazz = "to_right";
                        break;
                    case "center":
                        clazz = "to_center";
                        break;
                }
            }

            // Columns get code_cell unless code is present and not true, so align right with no
            // code entry yields to_right code_cell; unknown align values add no alignment class.
            if (!item.hasKey("code") || item.isTrue("code")) {
                if (clazz == null) {
                    clazz = "code_cell";
                } else {
                    clazz += " code_cell";
                }
            }

            column.cssClass = clazz;
            columns.add(column);
        });

        final JsonObject option = baseTable.getObject("option");

        if (option != null) {
            final String tableLayout = option.getString("tableLayout");

            if (StringUtils.isNotBlank(tableLayout)) {
                // auto and fixed are stored as-is with no setting; any other non-blank value is
                // stored as user, with the raw text in table_layout_setting.
                if (tableLayout.equals("auto") || tableLayout.equals("fixed")) {
                    options.put("table_layout", tableLayout);
                    options.put("table_layout_setting", null);
                } else {
                    options.put("table_layout", "user");
                    options.put("table_layout_setting", tableLayout);
                }
            }
        }
    }

    final void forEachColumn(final Consumer<ColumnSpec> consumer) {
        for (ColumnSpec column : columns) {
            consumer.accept(column);
        }
    }

    final int getColumnCount() {
        return columns.size();
    }

    /**
     * Any failure reading or parsing the page, including a top-level value that is not an object,
     * is logged and the bundled resource is used instead. An IOException while reading the
     * resource is wrapped in a RuntimeException and escapes the constructor.
     */
    private JsonObject loadBaseTable() {
        try {

            // WebPage からテーブルの設定を読む

            final WebPage page = WebPage.getESTable();

            if (page != null) {
                final String content = page.getHtml();

                if (StringUtils.isNotBlank(content)) {
                    return (JsonObject) new JsonParser(content).parseValue();
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        // WebPage から読み込めない場合

        try (InputStream in = getClass().getResourceAsStream("base_table.json")) {
            // The resource name is resolved relative to this class's package and decoded as UTF-8.
            final StringWriter buffer = new StringWriter();

            IOUtils.copy(in, buffer, StandardCharsets.UTF_8);

            return (JsonObject) new JsonParser(buffer.toString()).parseValue();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns null both for unset keys and for table_layout_setting when the layout is auto or
     * fixed, since that key is then stored with a null value.
     */
    public final String getOption(String key) {
        return options.get(key);
    }

}
