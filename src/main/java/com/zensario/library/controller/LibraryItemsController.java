/*
 * Serves an editing form for a library column and adds document entries beneath it. load packs the
 * column, its library and its groups into JSON for the LibraryItemsForm view. create saves one
 * document item per JSON object, placed under the chosen group or the column itself. Both methods
 * admit writers only while the writer-editing preference is on.
 */
package com.zensario.library.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.library.LibraryItem;
import com.zensario.library.LibraryType;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class LibraryItemsController extends BaseController {

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	public ViewResult load(LibraryItem column) {

		// Editors always pass; a writer passes only if the preference is true, otherwise a 401
		// error is thrown.
		if (!currentUser().hasRole(Role.EDITOR) && !Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean()) {
			throw ErrorType.ERROR_401.newException();
		}

		final var data = new JsonObject();
		data.putValue("library", column.getLibrary().toJsonForExport(null, JsonMode.SIMPLE));
		data.putValue("column", column.toJson(null, JsonMode.SIMPLE));
		data.putArray("groups", list -> column.getGroups().forEach(item -> list.addValue(item.toJson(null, JsonMode.DROPDOWN))));

		return new ViewResult("LibraryItemsForm", data);
	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	@Transactional
	public void create(LibraryItem column, JsonArray jsonArray) {

		if (!currentUser().hasRole(Role.EDITOR) && !Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean()) {
			throw ErrorType.ERROR_401.newException();
		}

		Library library = column.getLibrary();

		jsonArray.forEachObject(json -> {
			final var name = json.getString("name");
			final var bookId = json.getString("document");
			final var parentId = json.getString("group");

			// Sort position starts from the parent's current child count, so a parent with 3
			// children gives the new item R_SORT 4.
			final var i = new AtomicInteger(LibraryItem.countByParentId(StringUtils.isBlank(parentId) ? column.getId() : parentId));

			// Objects lacking a name or document are skipped without error.
			if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(bookId)) {
				LibraryItem item = new LibraryItem(LibraryType.DOCUMENT);
				item.setAttribute("R_LIBRARY_ID", library.getId());
				// A blank group places the item directly under the column.
				item.setAttribute("R_PARENT_ID", StringUtils.isBlank(parentId) ? column.getId() : parentId);
				item.setAttribute("R_SORT", Integer.valueOf(i.incrementAndGet()));
				item.setName(name);
				item.setTarget(bookId);
				item.save();
			}
		});
	}
}
