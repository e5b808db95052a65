package com.zensario.word.writer;

import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * The content types of the package ([Content_Types].xml): the XML parts it holds and the image
 * formats the body may store under word/media.
 */
public final class ContentWriter {

	/**
	 * Every entry is written for every package, chapter or book alike. customXml/item1.xml has no
	 * entry and falls under the xml default.
	 */
	private static final String[][] PARTS = {
		{"/word/document.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"},
		{"/word/numbering.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml"},
		{"/word/styles.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml"},
		{"/word/stylesWithEffects.xml", "application/vnd.ms-word.stylesWithEffects+xml"},
		{"/word/settings.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml"},
		{"/word/webSettings.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.webSettings+xml"},
		{"/word/fontTable.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml"},
		{"/word/theme/theme1.xml", "application/vnd.openxmlformats-officedocument.theme+xml"},
		{"/customXml/itemProps1.xml", "application/vnd.openxmlformats-officedocument.customXmlProperties+xml"},
		{"/docProps/core.xml", "application/vnd.openxmlformats-package.core-properties+xml"},
		{"/docProps/app.xml", "application/vnd.openxmlformats-officedocument.extended-properties+xml"},
	};

	/**
	 * Defaults match by file extension for parts without an Override, so media/image001.png gets
	 * image/png.
	 */
	private static final String[][] DEFAULTS = {
		{"rels", "application/vnd.openxmlformats-package.relationships+xml"},
		{"xml", "application/xml"},
		{"png", "image/png"},
		{"jpeg", "image/jpeg"},
		{"jpg", "image/jpeg"},
		{"gif", "image/gif"},
		{"bmp", "image/bmp"},
		{"svg+xml", "image/svg+xml"},
		{"webp", "image/webp"},
	};

	/** The parts are the same for a single chapter and for a whole book. */
	public ContentWriter(Chapter chapter) {
	}

	public ContentWriter(BookHolder bookHolder) {
	}

	public void write(File target) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n")
			.append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">");
		for (String[] d : DEFAULTS) {
			sb.append("<Default Extension=\"").append(d[0]).append("\" ContentType=\"").append(d[1]).append("\"/>");
		}
		for (String[] p : PARTS) {
			sb.append("<Override PartName=\"").append(p[0]).append("\" ContentType=\"").append(p[1]).append("\"/>");
		}
		sb.append("</Types>");
		// The package root must hold the content types under exactly this name.
		FileUtils.writeStringToFile(new File(target, "[Content_Types].xml"), sb.toString(), StandardCharsets.UTF_8);
	}
}
