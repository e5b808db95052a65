/*
 * Lets a book owner copy chosen configuration groups from one book onto other books they own. load
 * sends the book id and every configuration type to the BookConfiguration view. save reads back
 * the chosen type names and a set of "book_<id>" flags. For each flagged target it copies style
 * attributes, the config value and the parameters, saves the target once if any of these were
 * copied, and then reapplies access control from a snapshot of the source book taken before the
 * loop.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.model.BookAccessSnapshot;

import java.util.HashSet;
import java.util.Set;

/**
 * The controller class to cope with the configuration of books.
 */
public class BookConfigurationController extends BaseController {

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	public ViewResult load(String bookId) {
		JsonObject json = new JsonObject();
		json.putString("id", bookId);
		json.putArray("types", array -> {
			for (ConfigurationType type : ConfigurationType.values())
				array.addValue(type.toJsonObject());
		});
		return new ViewResult("BookConfiguration", json);
	}

	/**
	 * Copies the selected configuration items of the current book to the books selected in the JSON object.
	 * 
	 * @param book the current book
	 * @param json the JSON representation containing the configuration types and the selected books
	 */
	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	@Transactional
	public void save(Book book, JsonObject json) {
		Set<ConfigurationType> configTypes = new HashSet<>();
		// Each "type" string must be an exact enum constant name; an unknown name makes valueOf
		// throw before any target book is touched.
		json.forEachString("type", type -> configTypes.add(ConfigurationType.valueOf(type)));
		
		BookAccessSnapshot snapshot = configTypes.contains(ConfigurationType.ACCESS_CONTROL) ? new BookAccessSnapshot(book) : null;
		User user = currentUser();
		for (String key : json.getKeys()) {
			// Only keys of the form "book_<id>" whose value is true select a target; other keys,
			// such as "type", are skipped.
			if (!key.startsWith("book_") || !(json.isTrue(key)))
				continue;
			
			// For example, "book_42" becomes the target id "42".
			String importedBookId = key.replaceFirst("book_", "");
			// The source book is never copied onto itself.
			if (book.getId().equals(importedBookId))
				continue;
			
			Book importedBook = BookUtils.findBookById(importedBookId);
			// Targets that don't exist or that the current user doesn't own are silently skipped
			// rather than rejected.
			if (importedBook == null || !importedBook.isOwner(user))
				continue;
			
			boolean changed = false;
			if (configTypes.contains(ConfigurationType.STYLE)) {
				changed = true;
				String[] names = new String[] { "R_WEB_THEME_ID", "R_PDF_THEME_ID", "R_EPUB_THEME_ID", "R_WORD_THEME_ID", "R_HTML_THEME_ID", "R_WEB_VIEWER_LAYOUT_ID",
						"R_PDF_PAGE_LAYOUT_ID", "R_HTML_VIEWER_LAYOUT_ID", "R_WEB_VIEWER_MAIN_TYPE", "R_WEB_VIEWER_MAIN_PAGE_ID", "R_CSS_ID", };
				for (String name : names)
					importedBook.setAttribute(name, book.getAttribute(name));
			}
			
			if (configTypes.contains(ConfigurationType.OPTION)) {
				changed = true;
				importedBook.setConfigValue(book.getConfigValue());
			}
			
			if (configTypes.contains(ConfigurationType.PARAMETERS)) {
				changed = true;
				importedBook.setParameters(book.getParameters());
			}
			
			// The target is saved at most once, however many groups were copied; access control is
			// applied after this save.
			if (changed)
				importedBook.save();
			
			if (configTypes.contains(ConfigurationType.ACCESS_CONTROL)) {
				snapshot.restoreAccess(importedBook);
			}
		}
	}

	static enum ConfigurationType {
		
		STYLE, OPTION, ACCESS_CONTROL, PARAMETERS;
		
		final JsonObject toJsonObject() {
			return JsonConverter.buildObject(json -> {
				// The label key is built from the constant name, e.g. ACCESS_CONTROL gives
				// "label.access_control", while "value" keeps the exact name that save passes back
				// to valueOf.
				json.putString("name", I18n.translate("label." + this.name().toLowerCase()));
				json.putString("value", this.name());
			});
		}
	}
}
