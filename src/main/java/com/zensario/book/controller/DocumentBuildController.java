/*
 * Supplies and stores a book's document build settings. get gathers the web and PDF theme and
 * layout choices, the book's current selections and the types of export files already made for the
 * id. memorize saves the chosen build types as one comma-joined config value, which get later
 * reads back by matching lowercase export type names.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ParamName;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.layout.PdfPageLayout;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeType;

import org.apache.commons.lang3.StringUtils;

@ParamName(name = "/document_build_controller")
public class DocumentBuildController extends BaseController {

	/**
	 * The id may name a book or a chapter; a chapter id resolves to its owning book, while the
	 * files lookup below still uses the id as given.
	 */
	public JsonObject get(String id) {
		Book book = BookUtils.findBookById(id);
		if(book == null) {
			Chapter chapter = Chapter.findById(id);
			if(chapter != null) {
				book = chapter.getBook();
			}
		}

		JsonObject json = new JsonObject();
		json.putValue("webThemes", Theme.listByType(ThemeType.WEB));
		json.putValue("webLayouts", WebViewerLayout.listAll());
		json.putValue("pdfThemes", Theme.listByType(ThemeType.PDF));
		json.putValue("pdfLayouts", PdfPageLayout.listAll());

		if(book != null) {
			String str = book.getConfigString("file_build_type", null);
			if(str != null) {
				// Each file export type whose lowercase name occurs anywhere in the stored string
				// is flagged true; types not found are left out of the result, not set false.
				for(ExportType type : ExportType.values()) {
					if(type.isFile()) {
						String name = type.toString().toLowerCase();
						if(str.contains(name)) {
							json.putBoolean(name, true);
						}
					}
				}
			}

			json.putString("pdfTheme", book.getStringAttribute("R_PDF_THEME_ID"));
			json.putString("pdfLayout", book.getStringAttribute("R_PDF_PAGE_LAYOUT_ID"));
			json.putString("epubTheme", book.getStringAttribute("R_EPUB_THEME_ID"));
			json.putString("epubCoverImage", book.getEpubCoverImage());
			json.putString("htmlTheme", book.getStringAttribute("R_HTML_THEME_ID"));
			json.putString("htmlLayout", book.getStringAttribute("R_HTML_VIEWER_LAYOUT_ID"));
			json.putString("wordTheme", book.getStringAttribute("R_WORD_THEME_ID"));
		}
		// This is filled even when no book was found, so an unknown id yields an empty files
		// array.
		json.putArray("files", (array) -> {
			ExportFile.findAllByReference(id).forEach(file -> array.addEnum(file.getType()));
		});
		return json;
	}

	@Transactional
	public void memorize(User user, String id, JsonArray json) {
		String[] values = JsonConverter.toStringArray(json);
		if(values.length > 0) {
			Book book = BookUtils.findBookByIdOrChapterId(id);
			if(book == null) {
				return;
			}
			if(!book.canEdit(user)) {
				throw ErrorType.ERROR_401.newException();
			}
			// For example, values pdf and epub are stored as "pdf,epub".
			book.setConfig("file_build_type", StringUtils.join(values, ","));
			book.save();
		}
	}
}
