/*
 * Synchronizes chapter table elements with tables of a JDBC database reached through the external
 * system's connection. getSettings lists table names filtered by catalog, schema, type and name
 * pattern. fetchElementsByIds renders each chosen table to HTML and stores a hash of its data.
 * fetchElements later reloads each table, clears or re-renders content when the hash changed, and
 * otherwise refreshes only the translated layout settings. Each method opens and closes its own
 * connection.
 */
package com.zensario.api.domain;

import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public class JdbcExternalSystem extends ChapterElementSync {

	private static final Logger logger = Logger.getLogger(JdbcExternalSystem.class.getName());

	public JdbcExternalSystem(ExternalSystem external, Locale locale) {
		super(external, locale);
	}

	@Override
	public final Map<String, String> getSettings() {
		try {
			Map<String, String> map = new LinkedHashMap<>();
			try (Connection connection = system.getConnection()) {
				String catalog = system.getProperty("jdbc_catalog");
				// A configured catalog wins; otherwise the connection's catalog is used. A driver
				// failure there is only logged, which leaves the catalog blank.
				if (StringUtils.isBlank(catalog)) {
					try {
						catalog = connection.getCatalog();
					} catch (Throwable e) {
						logger.log(Level.WARNING, e.getMessage(), e);
					}
				}

				String schemaPattern = system.getProperty("jdbc_schema_pattern");
				if (StringUtils.isBlank(schemaPattern)) {
					try {
						schemaPattern = connection.getSchema();
					} catch (Throwable e) {
						logger.log(Level.WARNING, e.getMessage(), e);
					}
					// The schema falls back in order from the property to the connection schema
					// and then to the database user name.
					if (StringUtils.isBlank(schemaPattern)) {
						schemaPattern = connection.getMetaData().getUserName();
					}
				}

				String[] types = null;
				String typeNames = system.getProperty("jdbc_table_types");
				// For example, "TABLE, VIEW" becomes {"TABLE", "VIEW"}. A blank property leaves
				// types null, which JDBC treats as all table types.
				if (StringUtils.isNotBlank(typeNames)) {
					types = typeNames.split(",");
					for (int i = 0; i < types.length; i++) {
						types[i] = StringUtils.trim(types[i]);
					}
				}

				ResultSet resultSet = connection.getMetaData().getTables(catalog,
					schemaPattern, system.getProperty("jdbc_table_name_pattern"), types);
				while (resultSet.next()) {
					String tableName = resultSet.getString("TABLE_NAME");
					// The table name serves as both key and label.
					map.put(tableName, tableName);
				}
			}
			return map;
		} catch (Exception e) {
			// Checked SQL errors surface as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	@SneakyThrows
	protected final List<ChapterElement> fetchElementsByIds(String... itemIds) {
		List<ChapterElement> elements = new ArrayList<>();
		try (Connection connection = system.getConnection()) {
			StyleType tableNameType = system.getTableNameType();

			TableHtmlRenderer renderer = new TableHtmlRenderer(locale, connection);
			for (String itemId : itemIds) {
				// With a name type configured, each item yields two elements: a heading showing
				// the table name in code, then the table.
				if (tableNameType != null) {
					ChapterElement nameElement = new ChapterElement();
					nameElement.setStyleType(tableNameType);
					nameElement.setContent("<code>" + itemId + "</code>");
					elements.add(nameElement);
				}

				TableInfo table = renderer.loadTable(itemId);
				ChapterElement element = new ChapterElement();
				element.setStyleType(StyleType.TABLE);
				element.setContent(renderer.renderTable(table));
				// The stored hash lets fetchElements detect data changes without comparing
				// rendered HTML.
				element.setConfig(
					"es_id", system.getSysid(),
					"es_item_id", itemId,
					"es_sha_1", table.computeHash(),
					"table_layout", renderer.translate("table_layout"),
					"table_layout_setting", renderer.translate("table_layout_setting"));
				elements.add(element);
			}
			return elements;
		}
	}

	@Override
	protected final List<ChapterElement> fetchElements(List<ChapterElement> elements) {
		try {
			List<ChapterElement> results = new ArrayList<>();
			try (Connection connection = system.getConnection()) {
				TableHtmlRenderer renderer = new TableHtmlRenderer(locale, connection);

				for (ChapterElement element : elements) {
					String itemId;
					// Elements without es_item_id are skipped and not returned.
					if (StringUtils.isNotBlank(itemId = element.getConfigString("es_item_id", null))) {
						TableInfo table = renderer.loadTable(itemId);
						String hash = table.computeHash();
						if (!hash.equals(element.getConfigString("es_sha_1", null))) {
							// the table changed: clear the content or re-render it
							TableElementWriter merger = new TableElementWriter(element);
							String content;
							if (merger.hasSpanAttributes()) {
								content = null;
							} else {
								// TableElementWriter applies the element's column values to the
								// freshly loaded table, and the table is then rendered.
								merger.applyColumnValues(table);
								content = renderer.renderTable(table);
							}
							element.setContent(content);
							element.setConfig("es_sha_1", hash);
							results.add(element);
						} else if (differs(element.getConfigString("table_layout", null), renderer.translate("table_layout"))
							|| differs(element.getConfigString("table_layout_setting", null), renderer.translate("table_layout_setting"))) {
							element.setConfig(
								"table_layout", renderer.translate("table_layout"),
								"table_layout_setting", renderer.translate("table_layout_setting"));
							results.add(element);
						}
					}
				}
			}
			return results;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Null-safe inequality: two nulls are equal, and null against any text differs.
	 */
	private static boolean differs(String s1, String s2) {
		if (s1 == null) {
			if (s2 != null) {
				return true;
			}
		} else if (!s1.equals(s2)) {
			return true;
		}
		return false;
	}

}
