/*
 * Reads an XLSX package as a zip: the shared-string table first, then the first worksheet found
 * through the workbook and its relationships, turning each row element into an ExcelRow whose
 * cells are keyed by column letters and hold text. Every part is parsed by one DOM helper that
 * returns null for a missing entry, which the other steps treat as an absent part and answer with
 * a default. open must succeed before getSheet returns anything but null.
 */
package com.zensario.excel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the first worksheet of an XLSX file: shared, inline and plain cell values as text, keyed
 * by column letters.
 */
public final class ExcelReader {

	/**
	 * Set only at the end of a successful open; an exception leaves the earlier value in place.
	 */
	private ExcelSheet sheet;

	/** Reads the file; getSheet then returns its first worksheet. */
	public void open(File file) throws IOException {
		try (ZipFile zip = new ZipFile(file)) {
			// Read before the sheet because cells of type "s" hold indexes into this list; with no
			// shared-string part the list is empty and such cells are dropped.
			List<String> sharedStrings = readSharedStrings(zip);
			String sheetPath = firstSheetPath(zip);
			Document doc = parse(zip, sheetPath);
			if (doc == null) {
				throw new IOException("no_worksheet_in_" + file.getName());
			}
			ExcelSheet result = new ExcelSheet("Sheet1");
			NodeList rowNodes = doc.getElementsByTagNameNS("*", "row");
			for (int i = 0; i < rowNodes.getLength(); i++) {
				Element rowElement = (Element) rowNodes.item(i);
				String r = rowElement.getAttribute("r");
				// A row without r gets its 1-based position among the row elements; a non-numeric
				// r throws NumberFormatException.
				ExcelRow row = new ExcelRow(r.isEmpty() ? i + 1 : Integer.parseInt(r));
				// Column of the last cell seen, so a cell without r continues from it: after "C5"
				// it is 3, and the next unreferenced cell becomes "D".
				int position = 0;
				for (Element cell : children(rowElement, "c")) {
					position++;
					String ref = cell.getAttribute("r");
					// Stripping the digits from the reference leaves the letters: "AB12" gives
					// "AB".
					String column = ref.isEmpty() ? ExcelRow.columnName(position) : ref.replaceAll("[0-9]", "");
					if (!ref.isEmpty()) {
						position = columnNumber(column);
					}
					String value = cellValue(cell, sharedStrings);
					// Cells with no value are not stored, so getCell returns null for them.
					if (value != null) {
						row.putReadCell(column, value);
					}
				}
				result.addReadRow(row);
			}
			this.sheet = result;
		}
	}

	public ExcelSheet getSheet() {
		return sheet;
	}

	private static String cellValue(Element cell, List<String> sharedStrings) {
		String type = cell.getAttribute("t");
		if ("inlineStr".equals(type)) {
			List<Element> inline = children(cell, "is");
			return inline.isEmpty() ? null : textOf(inline.get(0));
		}
		List<Element> values = children(cell, "v");
		if (values.isEmpty()) {
			return null;
		}
		String raw = values.get(0).getTextContent();
		if ("s".equals(type)) {
			// A non-numeric index throws NumberFormatException; an index outside the table gives
			// null.
			int index = Integer.parseInt(raw.trim());
			return index >= 0 && index < sharedStrings.size() ? sharedStrings.get(index) : null;
		}
		if ("b".equals(type)) {
			// Any stored value but "1" reads as FALSE.
			return "1".equals(raw.trim()) ? "TRUE" : "FALSE";
		}
		if (type.isEmpty() || "n".equals(type)) {
			// Whole numbers are stored as e.g. "3.0" by some writers; show them as "3".
			if (raw.endsWith(".0")) {
				return raw.substring(0, raw.length() - 2);
			}
		}
		// Other types, such as "str" or "e", and numbers without a trailing ".0" come back exactly
		// as stored.
		return raw;
	}

	/** The text of all t descendants, skipping phonetic runs (rPh). */
	private static String textOf(Element element) {
		StringBuilder sb = new StringBuilder();
		NodeList ts = element.getElementsByTagNameNS("*", "t");
		for (int i = 0; i < ts.getLength(); i++) {
			Node parent = ts.item(i).getParentNode();
			if (parent != null && "rPh".equals(parent.getLocalName())) {
				continue;
			}
			sb.append(ts.item(i).getTextContent());
		}
		return sb.toString();
	}

	private static List<String> readSharedStrings(ZipFile zip) throws IOException {
		List<String> strings = new ArrayList<>();
		Document doc = parse(zip, "xl/sharedStrings.xml");
		if (doc != null) {
			for (Element si : children(doc.getDocumentElement(), "si")) {
				strings.add(textOf(si));
			}
		}
		return strings;
	}

	/** The first sheet listed in the workbook, resolved through its relationships. */
	private static String firstSheetPath(ZipFile zip) throws IOException {
		Document workbook = parse(zip, "xl/workbook.xml");
		Document rels = parse(zip, "xl/_rels/workbook.xml.rels");
		if (workbook != null && rels != null) {
			NodeList sheets = workbook.getElementsByTagNameNS("*", "sheet");
			if (sheets.getLength() > 0) {
				String id = ((Element) sheets.item(0)).getAttributeNS(
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
				Map<String, String> targets = new HashMap<>();
				NodeList relations = rels.getElementsByTagNameNS("*", "Relationship");
				for (int i = 0; i < relations.getLength(); i++) {
					Element relation = (Element) relations.item(i);
					targets.put(relation.getAttribute("Id"), relation.getAttribute("Target"));
				}
				String target = targets.get(id);
				if (target != null) {
					// A target starting with "/" is taken from the package root; others are
					// relative to xl/, so "worksheets/sheet2.xml" gives
					// "xl/worksheets/sheet2.xml".
					return target.startsWith("/") ? target.substring(1) : "xl/" + target;
				}
			}
		}
		// Used when the workbook or its relationships are missing, there is no sheet element, or
		// the first sheet's id has no matching relationship.
		return "xl/worksheets/sheet1.xml";
	}

	private static Document parse(ZipFile zip, String name) throws IOException {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			return null;
		}
		try (InputStream in = zip.getInputStream(entry)) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// DOCTYPE declarations make parsing fail, and entity references are not expanded.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Only direct children count, unlike getElementsByTagNameNS, which searches all descendants;
	 * names are compared without their namespace.
	 */
	private static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && localName.equals(node.getLocalName())) {
				list.add((Element) node);
			}
		}
		return list;
	}

	/** "A" gives 1, "Z" 26, "AA" 27. */
	private static int columnNumber(String column) {
		// Expects upper-case letters: "AB" gives 1 * 26 + 2 = 28.
		int n = 0;
		for (int i = 0; i < column.length(); i++) {
			n = n * 26 + (column.charAt(i) - 'A' + 1);
		}
		return n;
	}
}
