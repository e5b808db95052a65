package com.zensario.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * One worksheet: rows written by ExcelMaker callers, or rows read by ExcelReader.
 */
public final class ExcelSheet {

	private final String name;
	private final List<ExcelRow> rows = new ArrayList<>();
	private List<Integer> columnWidths = new ArrayList<>();

	ExcelSheet(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	/** Widths in characters, from column A on; a null width keeps the default. */
	public void setColumnWidths(Integer... widths) {
		this.columnWidths = widths == null ? new ArrayList<>() : Arrays.asList(widths);
	}

	/** Runs the body that writes the rows of the sheet. */
	public void writeRows(Runnable body) {
		body.run();
	}

	/** Appends a row after the last one and lets the consumer fill its cells from column A on. */
	public void addRow(Consumer<ExcelRow> filler) {
		ExcelRow row = new ExcelRow(rows.size() + 1);
		rows.add(row);
		filler.accept(row);
	}

	public void forEachRow(Consumer<ExcelRow> consumer) {
		for (ExcelRow row : rows) {
			consumer.accept(row);
		}
	}

	void addReadRow(ExcelRow row) {
		rows.add(row);
	}

	String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>")
			.append("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");
		boolean hasWidth = columnWidths.stream().anyMatch(w -> w != null);
		if (hasWidth) {
			sb.append("<cols>");
			for (int i = 0; i < columnWidths.size(); i++) {
				Integer width = columnWidths.get(i);
				if (width != null) {
					sb.append("<col min=\"").append(i + 1).append("\" max=\"").append(i + 1)
						.append("\" width=\"").append(width).append("\" customWidth=\"1\"/>");
				}
			}
			sb.append("</cols>");
		}
		sb.append("<sheetData>");
		for (ExcelRow row : rows) {
			row.appendXml(sb);
		}
		sb.append("</sheetData></worksheet>");
		return sb.toString();
	}
}
