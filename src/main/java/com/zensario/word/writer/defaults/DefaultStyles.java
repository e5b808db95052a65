package com.zensario.word.writer.defaults;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.StyleType;
import com.zensario.word.WordMaker;
import com.zensario.word.defaults.DocDefaults;
import com.zensario.word.defaults.LatentStyles;
import com.zensario.word.defaults.StyleWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * The styles part (word/styles.xml). Every style the body asks for is registered on first use
 * under a stable id and written once: NORMAL is "a" (the id the other styles are based on), other
 * types use their lower-case name, user styles "u_" plus their key; indented variants end in "_i".
 */
public final class DefaultStyles {

	private final WordMaker wordMaker;
	private final Map<String, StyleWriter> styles = new LinkedHashMap<>();

	public DefaultStyles(WordMaker wordMaker) {
		this.wordMaker = wordMaker;
		getStyle(StyleType.NORMAL, null);
	}

	/** The style of the type (for USER_STYLE, of the user style key), registered on first use. */
	public StyleWriter getStyle(StyleType styleType, String userStyleId) {
		return getStyle(styleType, userStyleId, false);
	}

	public StyleWriter getStyle(StyleType styleType, String userStyleId, boolean indented) {
		String id;
		if (styleType == StyleType.USER_STYLE) {
			id = "u_" + userStyleId;
		} else if (styleType == StyleType.NORMAL) {
			id = "a";
		} else {
			id = styleType.toString().toLowerCase();
		}
		if (indented) {
			id += "_i";
		}
		final String styleId = id;
		return styles.computeIfAbsent(styleId, k -> new StyleWriter(styleId, styleType, userStyleId, wordMaker));
	}

	public void write(File target) throws IOException {
		XmlWriter xw = new XmlWriter();
		xw.appendText("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");
		xw.openTag("w:styles",
				"xmlns:mc", "http://schemas.openxmlformats.org/markup-compatibility/2006",
				"xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships",
				"xmlns:w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
				"xmlns:w14", "http://schemas.microsoft.com/office/word/2010/wordml",
				"mc:Ignorable", "w14");
		new DocDefaults(wordMaker.getLocale()).write(xw);
		new LatentStyles().write(xw);
		for (StyleWriter style : styles.values()) {
			style.writeStyle(xw);
		}
		xw.openTag("/w:styles");
		FileUtils.writeStringToFile(new File(target, "word/styles.xml"), xw.toString(), StandardCharsets.UTF_8);
	}
}
