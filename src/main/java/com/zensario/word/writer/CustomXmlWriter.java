package com.zensario.word.writer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * The custom XML data part (customXml/item1.xml) that the document relationships point at: the
 * bibliography sources store, empty for an exported book.
 */
public final class CustomXmlWriter {

	public CustomXmlWriter(File target) {
	}

	public void write(File target) throws IOException {
		// "\\" is a Java escape, so the attribute reads \APA.XSL with a single backslash.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
				+ "<b:Sources xmlns:b=\"http://schemas.openxmlformats.org/officeDocument/2006/bibliography\" "
				+ "xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/bibliography\" "
				+ "SelectedStyle=\"\\APA.XSL\" StyleName=\"APA\"></b:Sources>";
		// No Override names this part, so its content type comes from the xml default.
		FileUtils.writeStringToFile(new File(target, "customXml/item1.xml"), xml, StandardCharsets.UTF_8);
	}
}
