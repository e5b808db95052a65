package com.zensario.book.imports.word;

import com.zensario.book.domain.XmlEscaper;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class TableBlock extends WordBlock {
	TableBlock(DocxImporter importer, Element table) {
		super("table", table);
		TableConverter linkResolver = importer.getLinkResolver();
		// The table HTML is escaped as a whole and stored as the block content.
		String html = linkResolver.toHtmlTable(table);
		new XmlEscaper();
		StringBuilder escaped = XmlEscaper.escapeXml(html);
		if (escaped != null) {
			html = escaped.toString();
		}
		setStyle(html);
		NodeList cols = table.getElementsByTagName("w:gridCol");
		int colCount = cols.getLength();
		String colSetting = null;
		if (colCount > 0) {
			int totalWidth = 0;
			List<Integer> widths = new ArrayList<>();
			for (int col = 0; col < colCount; col++) {
				// Column widths are taken from the table grid.
				int width = AppUtils.pageHelper.intAttribute(cols.item(col), "w:w");
				widths.add(width);
				totalWidth += width;
			}

			StringBuilder colStrBuilder = new StringBuilder();
			int usedPercent = 0;
			for (int c = 0; c < colCount; c++) {
				if (c != 0) {
					colStrBuilder.append(",");
				}
				int colWidth = widths.get(c);
				// Integer division rounds down, e.g. widths 1000, 1000, 1000 give 33%, 33% and 34%
				// for the last column. If every width is 0 the columns share the width equally.
				int percent = totalWidth != 0 ? (100 * colWidth) / totalWidth : 100 / colCount;
				// the last column takes the remainder so the widths add up to 100%
				if (c == colCount - 1) {
					colStrBuilder.append((100 - usedPercent)).append("%");
				} else {
					colStrBuilder.append(percent).append("%");
					usedPercent += percent;
				}
			}
			colSetting = colStrBuilder.toString();
		}

		// Stored as null when the table has no grid columns.
		putAttribute("table_layout_setting", colSetting);

		applyIndent(importer, table);
	}
}
