package com.zensario.excel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * One row of a sheet. Written cells go left to right from column A; read cells are kept by their
 * column letters ("A", "B", ..., "AA").
 */
public final class ExcelRow {

	private final int number;
	private final Map<String, Object> cells = new LinkedHashMap<>();
	private final Map<String, Boolean> headers = new LinkedHashMap<>();
	private int nextColumn = 1;

	ExcelRow(int number) {
		this.number = number;
	}

	/** A bold text cell. */
	public void addHeaderCell(String text) {
		String column = columnName(nextColumn++);
		cells.put(column, text);
		headers.put(column, Boolean.TRUE);
	}

	/** A text cell; null leaves the cell empty. */
	public void addCell(String text) {
		cells.put(columnName(nextColumn++), text);
	}

	/** A numeric cell; null leaves the cell empty. */
	public void addNumber(Number value) {
		cells.put(columnName(nextColumn++), value);
	}

	/** The text of the cell at the column letters, or null when empty. */
	public String getCell(String column) {
		Object value = cells.get(column);
		return value == null ? null : value.toString();
	}

	/** True when every named column holds a non-blank value. */
	public boolean hasColumns(String[] columns) {
		for (String column : columns) {
			if (StringUtils.isBlank(getCell(column))) {
				return false;
			}
		}
		return true;
	}

	void putReadCell(String column, String value) {
		cells.put(column, value);
	}

	void appendXml(StringBuilder sb) {
		sb.append("<row r=\"").append(number).append("\">");
		for (Map.Entry<String, Object> cell : cells.entrySet()) {
			Object value = cell.getValue();
			if (value == null) {
				continue;
			}
			String ref = cell.getKey() + number;
			String style = headers.containsKey(cell.getKey()) ? " s=\"1\"" : "";
			if (value instanceof Number) {
				sb.append("<c r=\"").append(ref).append("\"").append(style).append("><v>").append(value).append("</v></c>");
			} else {
				sb.append("<c r=\"").append(ref).append("\"").append(style).append(" t=\"inlineStr\"><is><t xml:space=\"preserve\">")
					.append(StringEscapeUtils.escapeXml10(value.toString())).append("</t></is></c>");
			}
		}
		sb.append("</row>");
	}

	/** 1 gives "A", 26 "Z", 27 "AA". */
	static String columnName(int number) {
		StringBuilder sb = new StringBuilder();
		int n = number;
		while (n > 0) {
			int rem = (n - 1) % 26;
			sb.insert(0, (char) ('A' + rem));
			n = (n - 1) / 26;
		}
		return sb.toString();
	}
}
