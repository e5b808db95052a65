/*
 * Serves the editor forms and actions that build a library's menu tree of items: menus, columns,
 * groups, HTML blocks, documents, links and glossary entries. The public create and update methods
 * all funnel into buildForm, which assembles the JSON a "LibraryItemForm" view needs, and save
 * then persists what that form posts back. The other actions change one item or re-parent and
 * re-number a set of siblings through the R_PARENT_ID and R_SORT attributes. Every mutating
 * action, and buildForm, repeats the same editor-or-permitted-writer check before touching data.
 */
package com.zensario.library.controller;

import com.zensario.ErrorType;
import com.zensario.AppVersion;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.glossary.Glossary;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.library.LibraryItem;
import com.zensario.library.LibraryType;
import com.zensario.model.ModelQueries;
import com.zensario.theme.Gap;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class LibraryItemController extends BaseController {


	/**
	 * Read-only view of one item; unlike the other actions it skips the writer preference check,
	 * so any editor or writer may call it.
	 */
	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	public JsonObject get(LibraryItem libraryItem) {
		return libraryItem.toJson(null, JsonMode.VIEW);
	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	public ViewResult createMenu(String libraryId) {
		// A new top-level menu has no parent, so the library comes straight from the id.
		return buildForm(null, LibraryType.MENU, Library.findById(libraryId), null);
	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	public ViewResult createGroup(String parentId) {
		// Groups, HTML blocks and documents are created under a parent, and buildForm later takes
		// the library from that parent.
		return buildForm(null, LibraryType.GROUP, null, ModelQueries.findById(LibraryItem.class, parentId));
	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	public ViewResult createHtmlItem(String parentId) {
		return buildForm(null, LibraryType.HTML, null, ModelQueries.findById(LibraryItem.class, parentId));
	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	public ViewResult createItem(String parentId) {
		return buildForm(null, LibraryType.DOCUMENT, null, ModelQueries.findById(LibraryItem.class, parentId));
	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	public ViewResult update(String itemId) {
		// Editing passes only the id; buildForm loads the item and takes its library from it.
		return buildForm(itemId, null, null, null);
	}

	/**
	 * Exactly one of itemId or type is expected: itemId for editing, type for creating.
	 */
	private ViewResult buildForm(final String itemId, final LibraryType type, Library library, LibraryItem parentItem) {

		// The annotation admits writers, but here a writer passes only when
		// ALLOW_WRITER_TO_EDIT_LIBRARY is on; editors always pass.
		if (!currentUser().hasRole(Role.EDITOR) && !Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean()) {
			throw ErrorType.ERROR_401.newException();
		}

		JsonObject data = new JsonObject();

		if (itemId == null) {
			data.putEnum("type", type);
			// The type choices depend on the requested type: a menu offers the four menu kinds,
			// while GROUP, HTML and DOCUMENT requests all offer only DOCUMENT and LINK.
			data.putArray("types", list -> {
				if (type.isMenu()) {
					for (final var type2 : new LibraryType[] { LibraryType.MENU, LibraryType.MENU_DOCUMENT, LibraryType.MENU_LINK, LibraryType.MENU_GLOSSARY }) {
						list.addObject(object -> {
							object.putString("name", type2.getName());
							object.putString("value", type2.name());
						});
					}
				} else {
					for (final var type2 : new LibraryType[] { LibraryType.DOCUMENT, LibraryType.LINK }) {
						list.addObject(object -> {
							object.putString("name", type2.getName());
							object.putString("value", type2.name());
						});
					}
				}
			});
		} else {
			// getById rather than findById, so the form is built from an existing record.
			final LibraryItem item = ModelQueries.getById(LibraryItem.class, itemId);
			data.putValue("item", item.toJson(null, JsonMode.FORM));
			library = item.getLibrary();
		}

		// Creation under a parent passes no library, so it is taken from the parent item.
		if (library == null && parentItem != null) {
			library = parentItem.getLibrary();
		}

		// The three values are stored as the item's "open_option" config when a link is saved.
		data.putArray("openOptions", list -> {
			list.addObject(object -> {
				object.putString("name", I18n.translate("label.default"));
				object.putString("value", "inherit");
			});

			list.addObject(object -> {
				object.putString("name", I18n.translate("label.open_link_in_current_window"));
				object.putString("value", "open_link_in_current_window");
			});

			list.addObject(object -> {
				object.putString("name", I18n.translate("label.open_link_in_new_window"));
				object.putString("value", "open_link_in_new_window");
			});
		});

		data.putArray("glossaries", list -> {
			// Only glossaries available to the current user are offered, sorted by their natural
			// order.
			var glossaries = GlossaryCache.getInstance().getGlossariesFor(RequestContext.getUser());
			Collections.sort(glossaries);
			for (var glossary : glossaries) {
				list.addValue(glossary.toJson(JsonMode.SIMPLE));
			}
		});

		// At this point library must have been resolved from the argument, the edited item or the
		// parent item.
		data.putValue("library", library.toJsonForExport(null, JsonMode.SIMPLE));

		if (parentItem != null) {
			data.putValue("parentItem", parentItem.toJson(null, JsonMode.SIMPLE));
		}

		// Gap choices appear in the form; save stores the chosen "gap" only for MENU items.
		data.putValue("gaps", Gap.getValues());

		return new ViewResult("LibraryItemForm", data);
	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	@Transactional
	public JsonObject save(JsonObject jsonObject) {

		// Same check as buildForm, so a writer cannot save when the preference is off, even by
		// posting directly.
		if (!currentUser().hasRole(Role.EDITOR) && !Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean()) {
			throw ErrorType.ERROR_401.newException();
		}

		LibraryItem item;
		final var itemId = jsonObject.getString("id");

		// A blank or missing id means a new item; otherwise the stored item is loaded and updated
		// in place.
		if (StringUtils.isBlank(itemId)) {
			item = new LibraryItem();
		} else {
			item = ModelQueries.getById(LibraryItem.class, itemId);
		}
		item.setName(jsonObject.getString("name"));
		item.setDescription(jsonObject.getString("description"));

		// Library, type, parent and sort order are set only on creation; later saves leave these
		// placement fields untouched.
		if (!item.isPersistent()) {

			final var library = Library.findById(jsonObject.getString("libraryId"));
			if (library == null) {
				throw new IllegalArgumentException("library required");
			}

			item.setAttribute("R_LIBRARY_ID", library.getId());

			// Items reporting home, toc, search or me are forced to MENU_DOCUMENT. Otherwise the
			// posted name goes through Enum.valueOf, which throws for an unknown or null name.
			if (item.isHome() || item.isToc() || item.isSearch() || item.isMe()) {
				item.setType(LibraryType.MENU_DOCUMENT);
			} else {
				item.setType(LibraryType.valueOf(jsonObject.getString("type")));
			}

			String parentId;
			if (StringUtils.isNotBlank(parentId = jsonObject.getString("parentId"))) {
				item.setAttribute("R_PARENT_ID", parentId);
			}

			// A new item is numbered after the library's current menus, so a library with 3 menus
			// gives it sort 4.
			item.setAttribute("R_SORT", Integer.valueOf(library.getMenus().size() + 1));
		}

		var type = item.getType();
		// The checks are exclusive: document types store bookId as the target, link types store
		// url and open option, and a glossary menu stores the glossary id as R_BOOK_ID.
		if (type.supportDocument()) {
			item.setTarget(jsonObject.getString("bookId"));
		} else if (type.supportLink()) {
			item.setUrl(jsonObject.getString("url"));
			item.setConfig("open_option", jsonObject.getString("openOption"));
		} else if (type == LibraryType.MENU_GLOSSARY) {
			final var id = jsonObject.getString("glossary");
			var glossary = ModelQueries.findById(Glossary.class, id);
			// An unknown glossary id leaves any previous R_BOOK_ID in place rather than clearing
			// it.
			if (glossary != null) {
				item.setAttribute("R_BOOK_ID", glossary.getId());
			}
		}

		item.setConfig("color", jsonObject.getString("color"));
		item.setConfig("icon", jsonObject.getString("icon"));
		// only_icon is stored as the string "true"/"false", fillWidth as a Boolean object.
		item.setConfig("only_icon", Boolean.toString(jsonObject.isTrue("onlyIcon")));
		item.setConfig("fillWidth", Boolean.valueOf(jsonObject.isTrue("fillWidth")));

		// Alignment, footer column and gap apply only to MENU items.
		if (type == LibraryType.MENU) {
			item.setConfig("align", jsonObject.getString("align"));
			item.setConfig("useLastColumnAsFooter", Boolean.valueOf(jsonObject.isTrue("useLastColumnAsFooter")));
			item.setConfig("gap", jsonObject.getString("gap"));
		}

		item.save();

		return item.toJson(null, JsonMode.SIMPLE);
	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	@Transactional
	public JsonObject addColumn(LibraryItem menu) {

		if (!currentUser().hasRole(Role.EDITOR) && !Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean()) {
			throw ErrorType.ERROR_401.newException();
		}

		String id = menu.getId();

		LibraryItem column = new LibraryItem();
		column.setType(LibraryType.COLUMN);
		column.setAttribute("R_LIBRARY_ID", menu.getStringAttribute("R_LIBRARY_ID"));
		column.setAttribute("R_PARENT_ID", id);
		// The new column goes after all existing children of the menu, so a menu with 2 children
		// gives it sort 3.
		column.setAttribute("R_SORT", Integer.valueOf(ModelQueries.count(LibraryItem.class, c -> c.addEqual("R_PARENT_ID", menu.getId())) + 1));

		column.save();

		return new JsonObject("id", column.getId());
	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	@Transactional
	public void remove(LibraryItem item) {

		if (!currentUser().hasRole(Role.EDITOR) && !Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean()) {
			throw ErrorType.ERROR_401.newException();
		}

		// deleteRecursively is used rather than a plain delete, so the item's child items go with
		// it.
		item.deleteRecursively();
	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	@Transactional
	public void sortItems(String parentId, JsonArray itemArray) {

		if (!currentUser().hasRole(Role.EDITOR) && !Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean()) {
			throw ErrorType.ERROR_401.newException();
		}

		// The counters are AtomicIntegers because the lambdas need a mutable, effectively final
		// holder.
		AtomicInteger sort = new AtomicInteger();
		// Each top-level entry is moved under parentId, and its "children" are moved under that
		// entry. For [{id:A, children:[B, C]}, {id:D}], A gets sort 1, B 1, C 2 and D 2.
		itemArray.forEachObject(json -> {

			String parentId2 = json.getString("id");

			LibraryItem parent = ModelQueries.findById(LibraryItem.class, parentId2);
			if (parent == null) {
				// Unknown ids are skipped before the counter advances, so the remaining items keep
				// consecutive numbers.
				return;
			}

			parent.setAttribute("R_PARENT_ID", parentId);
			parent.setAttribute("R_SORT", Integer.valueOf(sort.incrementAndGet()));
			parent.save();

			// Child numbering restarts at 1 under each parent.
			AtomicInteger sort2 = new AtomicInteger();
			json.forEachObject("children", json2 -> {

				LibraryItem child = ModelQueries.findById(LibraryItem.class, json2.getString("id"));
				if (child == null) {
					return;
				}

				child.setAttribute("R_PARENT_ID", parentId2);
				child.setAttribute("R_SORT", Integer.valueOf(sort2.incrementAndGet()));
				child.save();
			});

		});
	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	@Transactional
	public void sortMenus(JsonArray jsonArray) {
		// Menus and columns share the same reordering, so the permission check happens once, in
		// sortColumns.
		sortColumns(jsonArray);
	}

	@Transactional
	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	public void sortColumns(JsonArray jsonArray) {

		if (!currentUser().hasRole(Role.EDITOR) && !Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean()) {
			throw ErrorType.ERROR_401.newException();
		}

		// The new order is taken entirely from the posted array by the generic reorder helper.
		ModelQueries.reorder(LibraryItem.class, jsonArray);
	}

	@Transactional
	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	public void moveTo(String draggedItemId, String targetItemId) {

		if (!currentUser().hasRole(Role.EDITOR) && !Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean()) {
			throw ErrorType.ERROR_401.newException();
		}

		final var draggedItem = ModelQueries.findById(LibraryItem.class, draggedItemId);
		final var targetItem = ModelQueries.findById(LibraryItem.class, targetItemId);

		if (draggedItem == null || targetItem == null) {
			throw new IllegalArgumentException();
		}

		// Only a column may be dropped, and only onto a menu; any other pairing is rejected.
		if (draggedItem.getType() != LibraryType.COLUMN || targetItem.getType() != LibraryType.MENU) {
			throw new IllegalArgumentException();
		}

		draggedItem.setAttribute("R_PARENT_ID", targetItem.getId());
		// The column is appended after the target menu's current children.
		draggedItem.setAttribute("R_SORT", Integer.valueOf(LibraryItem.countByParentId(targetItemId) + 1));
		draggedItem.save();
	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	public JsonObject getHtml(LibraryItem libraryItem) {

		if (!currentUser().hasRole(Role.EDITOR) && !Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean()) {
			throw ErrorType.ERROR_401.newException();
		}

		return JsonConverter.buildObject(object -> {
			// The HTML of an HTML item lives in its description field, which updateHtml
			// overwrites.
			object.putString("code", libraryItem.getDescription());
			// The editor version is sent along with the code.
			object.putString("monacoEditorVersion", AppVersion.getMonacoEditorVersion());
		});

	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	@Transactional
	public void updateHtml(LibraryItem libraryItem, JsonObject jsonObject) {

		if (!currentUser().hasRole(Role.EDITOR) && !Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean()) {
			throw ErrorType.ERROR_401.newException();
		}

		libraryItem.setDescription(jsonObject.getString("html"));
		libraryItem.save();
	}

	@AccessControl2(roles = { Role.EDITOR, Role.WRITER })
	@Transactional
	public void align(LibraryItem libraryItem, String alignment) {

		if (!currentUser().hasRole(Role.EDITOR) && !Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean()) {
			throw ErrorType.ERROR_401.newException();
		}

		// Only columns carry their own alignment here; menus get theirs through save.
		if (libraryItem.getType() != LibraryType.COLUMN) {
			throw ErrorType.INVALID_PARAMETER.newException();
		}

		libraryItem.setConfig("align", alignment);
		libraryItem.save();
	}
}
