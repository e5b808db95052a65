package com.zensario.epub.css;

import com.zensario.book.domain.Book;
import com.zensario.epub.EpubMaker;
import com.zensario.epub.content.ImageExporter;
import com.zensario.theme.CssProperty;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.StylesheetBuilder;
import com.zensario.theme.Theme;
import com.zensario.theme.UserStyleType;
import com.zensario.theme.UserStyleTypes;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * rewrites background images of the current theme's styles, copies the icon font and writes OPS/css/book.css
 */
public final class BookStyleWriter {
	
	private final Book book;
	private final Theme theme;
	private final ImageExporter imageExporter;
	
	public BookStyleWriter(Book book, ImageExporter exporter) {
		this.book = book;
		this.theme = book.getEpubTheme();
		this.imageExporter = exporter;
	}
	
	/**
	 * The theme's style properties are rewritten in place before the builder runs, so the built
	 * CSS carries the new image URLs.
	 */
	public void writeStyles(File rootDir) throws IOException {
		for (StyleType styleType: StyleType.values()) {
			Style style = theme.getStyleByType(styleType);
			rewriteBackgroundImage(style);
		}
		
		for (UserStyleType userStyleType: UserStyleTypes.getBlockUserStyles()) {
			Style style = theme.getStyle(userStyleType.getKey());
			rewriteBackgroundImage(style);
		}
		
		File fontFile = iconFontFile();
		if (fontFile.exists()) {
			File fontDir = new File(rootDir, "OPS/fonts");
			// The font directory is created explicitly, while writeStringToFile creates OPS/css
			// itself.
			FileUtils.forceMkdir(fontDir);
			FileUtils.copyFile(fontFile, new File(fontDir, "MaterialIconsRound.woff2"));
		}
		String path = "book.css";
		File cssFile = new File(rootDir, "OPS/css/" + path);
		StylesheetBuilder builder = new StylesheetBuilder(theme, book.isIndentAfterHeading());
		StringBuilder stylesheet = new StringBuilder(builder.build());
		// The @font-face rule is added only when the font was available to copy, and its URL is
		// relative to OPS/css.
		stylesheet.append(!iconFontFile().exists() ? "" : "@font-face {\n" +
				"  font-family: 'Material Icons';\n" +
				"  src: url('../fonts/MaterialIconsRound.woff2') format('woff2');\n" +
				"}\n");
		stylesheet.append(AppUtils.textHelper.readResourceText(EpubMaker.class, "epub.css"));
		FileUtils.writeStringToFile(cssFile, stylesheet.toString(), StandardCharsets.UTF_8);
	}
	
	private static File iconFontFile() {
		File resources = new File(AppUtils.getHomeProperty(), "web/resource/font/icon");
		return new File(resources, "MaterialIconsRound.woff2");
	}
	
	private void rewriteBackgroundImage(Style style) {
		if (style == null) {
			return;
		}
		
		CssProperty bgProperty = style.getProperty(PropertyType.BACKGROUND_IMAGE);
		if (bgProperty == null)
			return;
		
		String value = bgProperty.getValue();
		if (value == null)
			return;
		
		// Only the url( wrapper is stripped, and any quotes stay in the value.
		value = value.replaceAll(Pattern.quote("url("), "");
		value = value.replaceAll(Pattern.quote(")"), "");
		
		if (value.contains("/resource/image")) {
			// For example, "url(/resource/image/bg.png)" becomes "url(../images/bg.png)", and
			// bg.png is copied in unless it is already there.
			String imageName = value.substring(value.lastIndexOf("/") + 1);
			bgProperty.setValue("url(../images/" + imageName + ")");
			imageExporter.copyImageIfMissing(imageName, value);
		}
		else {
			// Any other value goes through the exporter, so a location such as
			// "images/image001.png" becomes "url(../images/image001.png)", which points from
			// OPS/css to OPS/images in an EPUB export.
			value = imageExporter.imagePath(value);
			bgProperty.setValue("url(../" + value + ")");
		}
	}
	
}
