/*
 * Restores themes and layouts from a directory holding an unzipped StyleExporter export. readAll
 * parses style.xml and, for each of the four root tags the exporter writes, creates and saves a
 * new object from the first matching element only. The metadata comes from the manifest element,
 * while the stored styles or layout content are read from the matching XML file beside it. Items
 * whose tag is absent are skipped.
 */
package com.zensario.theme;

import com.zensario.book.domain.layout.PdfPageLayout;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StyleImporter
{
	private final File exportDir;

	public StyleImporter(File exportDir)
	{
		this.exportDir = exportDir;
	}

	public void readAll()
	{
		// Declared outside the try block so the finally block can close the stream even when
		// parsing fails.
		FileInputStream is = null;
		try
		{
			is = new FileInputStream(new File(exportDir, "style.xml"));
			Document doc = AppUtils.pageHelper.parse(is);
			NodeList nl;
			if ((nl = doc.getElementsByTagName("web_theme")).getLength() > 0)
			{
				readTheme((Element) nl.item(0), ThemeType.WEB);
			}
			if ((nl = doc.getElementsByTagName("pdf_theme")).getLength() > 0)
			{
				readTheme((Element) nl.item(0), ThemeType.PDF);
			}
			if ((nl = doc.getElementsByTagName("web_viewer_layout")).getLength() > 0)
			{
				Element e = (Element) nl.item(0);
				String version = e.getAttribute("version");
				// Layouts whose version attribute does not start with one of these prefixes are
				// skipped without any error.
				if (version.startsWith("ManualWorks-2022")
						|| version.startsWith("ManualWorks-2025"))
				{
					WebViewerLayout layout = new WebViewerLayout();
					layout.setName(AppUtils.pageHelper.getChildText(e, "name"));
					layout.setDescription(AppUtils.pageHelper.getChildText(e, "description"));
					layout.setJson(AppUtils.pageHelper.getChildText(e, "json"));
					layout.save();
				}
			}
			if ((nl = doc.getElementsByTagName("pdf_page_layout")).getLength() > 0)
			{
				Element e = (Element) nl.item(0);
				PdfPageLayout layout = new PdfPageLayout();
				layout.setName(AppUtils.pageHelper.getChildText(e, "name"));
				layout.setDescription(AppUtils.pageHelper.getChildText(e, "description"));
				layout.setLocale(LocaleUtils.toLocale(AppUtils.pageHelper.getChildText(e, "locale")));
				layout.setAttribute("R_CONTENT", FileUtils.readFileToString(new File(exportDir,
						"pdf_page_layout.xml"), StandardCharsets.UTF_8));
				// The fields are loaded from R_CONTENT before save, since save writes R_CONTENT
				// back from the fields.
				layout.loadContent();
				layout.save();
			}
		}
		catch (IOException e)
		{
			// I/O failures are rethrown unchecked, and any objects saved before the failure stay
			// saved.
			throw new RuntimeException(e);
		}
		finally
		{
			FileIoUtils.closeQuietly(is);
		}
	}

	/**
	 * Creates and saves one theme of the given type. A blank mode on a web theme defaults to
	 * LIGHT, and any other mode text must match a ThemeMode constant exactly or valueOf throws.
	 * The styles file name is the type's lowercased string plus _theme.xml, for the web_theme.xml
	 * or pdf_theme.xml the exporter writes.
	 */
	private void readTheme(Element e, ThemeType type) throws IOException
	{
		Theme theme = new Theme();
		theme.setName(AppUtils.pageHelper.getChildText(e, "name"));
		theme.setDescription(AppUtils.pageHelper.getChildText(e, "description"));
		theme.setLocale(LocaleUtils.toLocale(AppUtils.pageHelper.getChildText(e, "locale")));
		theme.setType(type);
		if (type == ThemeType.WEB)
		{
			String mode = AppUtils.pageHelper.getChildText(e, "mode");
			theme.setMode(StringUtils.isBlank(mode) ? ThemeMode.LIGHT : ThemeMode.valueOf(mode));
		}
		theme.setAttribute("R_CONTENT", FileUtils.readFileToString(new File(exportDir,
				type.toString().toLowerCase() + "_theme.xml"), StandardCharsets.UTF_8));
		theme.save();
	}
}
