package com.zensario.word.writer.defaults;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * The document settings part (word/settings.xml): default tab stop, fields updated on open (so
 * the table of contents and page references are filled in), and compatibility mode.
 */
public final class DefaultsWriter {

	public void write(File target) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n"
				+ "<w:settings xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
				+ "<w:zoom w:percent=\"100\"/>"
				+ "<w:updateFields w:val=\"true\"/>"
				+ "<w:defaultTabStop w:val=\"800\"/>"
				+ "<w:displayBackgroundShape/>"
				+ "<w:characterSpacingControl w:val=\"doNotCompress\"/>"
				+ "<w:compat><w:compatSetting w:name=\"compatibilityMode\" w:uri=\"http://schemas.microsoft.com/office/word\" w:val=\"14\"/></w:compat>"
				+ "</w:settings>";
		FileUtils.writeStringToFile(new File(target, "word/settings.xml"), xml, StandardCharsets.UTF_8);
	}
}
