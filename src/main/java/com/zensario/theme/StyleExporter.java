/*
 * Builds a zip of themes, layouts and the images they reference, for StyleImporter to read back.
 * The constructor opens a style manifest and creates a timestamped working directory. Each add
 * call writes its item's stored XML into that directory, collects image ids and appends a manifest
 * entry. export then writes the images, closes the manifest, writes it as style.xml and zips the
 * directory. The add calls must therefore come before export, and cleanup removes both the working
 * directory and the zip afterwards.
 */
package com.zensario.theme;

import com.zensario.AppVersion;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.layout.PageLayoutItem;
import com.zensario.book.domain.layout.PdfPageLayout;
import com.zensario.book.domain.layout.PdfPageLayoutItemType;
import com.zensario.book.tool.ImageExporter;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.epub.content.EpubZipper;
import com.zensario.model.ModelQueries;
import com.zensario.theme.loader.ThemeWriter;
import com.zensario.util.FileOps;
import com.zensario.util.MfDate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class StyleExporter
{
	/**
	 * Per-export working directory under the temp dir's export folder, named by the current time
	 * in milliseconds, with an image subdirectory for exported images.
	 */
	private final File exportDir;
	/**
	 * The zip is placed in the shared export folder next to the working directory, not inside it,
	 * so it is not zipped into itself.
	 */
	private final File zipFile;
	/**
	 * A set, so an image referenced by several styles or layouts is exported once.
	 */
	private final Set<String> imageIds;
	private final XmlWriter xmlWriter;

	public StyleExporter()
	{
		FileOps.createDirectory(exportDir = new File(Preference.IO_TEMP_DIR.getDirectory(),
				"export/" + System.currentTimeMillis()));
		FileOps.createDirectory(new File(exportDir, "image"));
		zipFile = new File(exportDir.getParentFile(),
				String.format("style_%s.zip", MfDate.currentTimestamp()));
		imageIds = new HashSet<>();
		xmlWriter = new XmlWriter();
		// The manifest's root element stays open until export writes its closing tag, which this
		// writer produces by opening a tag name that starts with a slash.
		xmlWriter.openTag("style");
	}

	public File export() throws
			FileNotFoundException,
			UnsupportedEncodingException
	{
		// images.xml and the image export are skipped entirely when no add call found an image
		// reference.
		if (!imageIds.isEmpty())
		{
			ImageExporter imageExporter = new ImageExporter(exportDir, imageIds);
			imageExporter.exportImages(new BufferedWriter(new PrintWriter(new File(exportDir,
					"image/images.xml"), "UTF-8")));
		}
		// The root must be closed before the writer is formatted into style.xml, otherwise the
		// manifest would lack its closing tag.
		xmlWriter.openTag("/style");
		// The backslash at the end of the text block drops the final newline, so the file is the
		// XML declaration line followed directly by the manifest text.
		writeFile("style.xml", """
				<?xml version="1.0" encoding="UTF-8"?>
				%s\
				""".formatted(xmlWriter));
		EpubZipper zipper = new EpubZipper(exportDir);
		zipper.writeZip(zipFile);
		return zipFile;
	}

	/**
	 * A blank id adds nothing; otherwise the theme's styles go to pdf_theme.xml or web_theme.xml,
	 * and its metadata goes into the manifest under the same root tag name.
	 */
	public void addTheme(String themeId)
	{
		if (StringUtils.isBlank(themeId))
		{
			return;
		}
		Theme theme = ModelQueries.getById(Theme.class, themeId);
		String rootTag = theme.isPdf() ? "pdf_theme" : "web_theme";
		// R_CONTENT holds only the styles a save has changed, and nothing for a theme that keeps
		// the defaults, so the styles are written out as a save would store them.
		StringWriter content = new StringWriter();
		new ThemeWriter(theme).write(content);
		writeFile(rootTag + ".xml", content.toString());

		// Only styles and their direct substyles are scanned for background images.
		for (Style style : theme.getStyles())
		{
			collectBackgroundImage(style);
			for (Style substyle : style.getSubstyles())
			{
				collectBackgroundImage(substyle);
			}
		}
		xmlWriter.openTag(rootTag);
		xmlWriter.openTag("name").appendCData(theme.getName()).openTag("/name");
		// Mode is written only for web themes; the importer defaults a missing mode to LIGHT.
		if (!theme.isPdf())
		{
			xmlWriter.openTag("mode").appendCData(theme.getMode().toString()).openTag("/mode");
		}
		xmlWriter.openTag("description").appendCData(theme.getDescription()).openTag("/description");
		xmlWriter.openTag("locale").appendObject(theme.getLocale()).openTag("/locale");
		xmlWriter.openTag("/" + rootTag);
	}

	public void addWebViewerLayout(String layoutId)
	{
		if (StringUtils.isBlank(layoutId))
		{
			return;
		}
		WebViewerLayout layout = ModelQueries.getById(WebViewerLayout.class, layoutId);
		// The version attribute is checked on import, and layouts with an unrecognised version are
		// not restored.
		xmlWriter.openTag("web_viewer_layout", "version", AppVersion.getFullVersion());
		xmlWriter.openTag("name").appendCData(layout.getName()).openTag("/name");
		xmlWriter.openTag("description").appendCData(layout.getDescription()).openTag("/description");
		xmlWriter.openTag("json").appendCData(layout.getJson().render()).openTag("/json");
		xmlWriter.openTag("/web_viewer_layout");
		String logoUrl = layout.getJson().getString("logo");
		if (StringUtils.isNotBlank(logoUrl))
		{
			String prefix = "/r/image/get/";
			if (logoUrl.startsWith(prefix))
			{
				// the 16-character image id follows the prefix
				imageIds.add(logoUrl.substring(prefix.length(), prefix.length() + 16));
			}
		}
	}

	/**
	 * A blank id adds nothing; otherwise the layout's stored content goes to pdf_page_layout.xml,
	 * and image items pointing at the image URL contribute their ids.
	 */
	public void addPdfPageLayout(String layoutId)
	{
		if (StringUtils.isBlank(layoutId))
		{
			return;
		}
		PdfPageLayout layout = ModelQueries.getById(PdfPageLayout.class, layoutId);
		// The fields are loaded from R_CONTENT, so getItems below sees the stored items.
		layout.loadContent();
		writeFile("pdf_page_layout.xml", layout.getStringAttribute("R_CONTENT"));
		for (PageLayoutItem item : layout.getItems())
		{
			if (item.getType() == PdfPageLayoutItemType.IMAGE)
			{
				String content = item.getContent();
				if (content.startsWith("/r/image/get"))
				{
					// The id is whatever follows the prefix, so "/r/image/get/abc" yields "abc",
					// without the fixed 16-character cut used for logos.
					imageIds.add(content.replace("/r/image/get/", ""));
				}
			}
		}
		xmlWriter.openTag("pdf_page_layout");
		xmlWriter.openTag("name").appendCData(layout.getName()).openTag("/name");
		xmlWriter.openTag("description").appendCData(layout.getDescription()).openTag("/description");
		xmlWriter.openTag("locale").appendObject(layout.getLocale()).openTag("/locale");
		xmlWriter.openTag("/pdf_page_layout");
	}

	@SneakyThrows
	private void writeFile(String fileName, String content)
	{
		FileUtils.write(new File(exportDir, fileName), content, StandardCharsets.UTF_8);
	}

	private void collectBackgroundImage(Style style)
	{
		if (style.hasProperty(PropertyType.BACKGROUND_IMAGE))
		{
			String bg = style.getStringValue(PropertyType.BACKGROUND_IMAGE);
			if (StringUtils.isNotBlank(bg) && bg.startsWith("url(/r/image/get/"))
			{
				// the 16-character image id follows the "url(/r/image/get/" prefix
				imageIds.add(bg.substring(17, 33));
			}
		}
	}

	/**
	 * Deletes the working directory and the zip together, so the caller must be finished with the
	 * zip returned by export first.
	 */
	@SneakyThrows
	public void cleanup()
	{
		FileUtils.deleteDirectory(exportDir);
		FileOps.deleteFile(zipFile);
	}
}
