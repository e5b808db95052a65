/*
 * Writer-role endpoints for external systems. get lists the systems the current user may use, and
 * list returns the items a system's handler offers for selection. imports and update change a
 * chapter: they clear the undo/redo history, run an import through the system's handler or a sync
 * through ChapterSyncDispatcher, then return the chapter's edit HTML. The chapter endpoints also
 * require book owner or collaborator access through EditorAccessHandler. list and imports answer
 * an unknown system with 404 and a system the user cannot access with 401.
 */
package com.zensario.api.controller;

import com.zensario.ErrorType;
import com.zensario.api.domain.ChapterElementSync;
import com.zensario.api.domain.ChapterSyncDispatcher;
import com.zensario.api.domain.ExternalSystem;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.history.HistoryRegistry;
import com.zensario.editor.controller.EditorAccessHandler;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.theme.numbering.NumberingContext;

import java.util.Locale;
import java.util.Map;

public class ExternalSystemController extends BaseController {

	@AccessControl2(roles={Role.WRITER})
    public JsonArray get() {
		final JsonArray list = new JsonArray();
		// Each entry's display name is "type: name", built with String.format.
		ExternalSystem.listForUser(currentUser()).forEach(system -> {
			list.addObject(json -> {
				json.putString("id", system.getId());
				json.putString("name", String.format("%s: %s", system.getType(), system.getName()));
			});
		});
		return list;
	}

	@AccessControl2(roles={Role.WRITER})
    public JsonValue list(final String sysid) {
		final ExternalSystem system = ExternalSystem.findBySysid(sysid);
		if (system == null) {
			throw ErrorType.ERROR_404.newException();
		}
		if (!system.canAccess(currentUser())) {
			throw ErrorType.ERROR_401.newException();
		}
		try {
			// The handler is created with an English locale. Each id and name pair in its settings
			// becomes an item marked selectable. Any failure is rethrown as a RuntimeException
			// that carries only the original message.
			final Map<String, String> chapterList = system.createHandler(Locale.ENGLISH).getSettings();
			final JsonArray list = new JsonArray();
			chapterList.forEach((id, name) -> {
				list.addObject(json -> {
					json.putString("id", id);
					json.putString("name", name);
					json.putBoolean("_selectable", true);
				});
			});
			return list;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
    /**
     * Import one or more sections.
     * 
     * @param user the logged on user
     * @param chapterId the chapter to import into
     * @param request the external system, the items and the previous or next element that they are being added to
     * @return the chapter's html
     */
    @AccessControl2(roles = { Role.WRITER }, handler = EditorAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR })
    public JsonObject imports(
            final User user,
            final String chapterId,
            final JsonObject request) 
    {
        // Clear UNDO/REDO registry
        HistoryRegistry.getInstance().clear(this.request);

        // Look up the external system
        final ExternalSystem system = ExternalSystem.findBySysid(request.getString("system"));
        // The system is looked up by the "system" key of the request JSON, and access is checked
        // for the user passed in, not currentUser().
        if (system == null) {
			throw ErrorType.ERROR_404.newException();
        }
		if (!system.canAccess(user)) {
			throw ErrorType.ERROR_401.newException();
		}
        final Chapter chapter = Chapter.findById(chapterId);
        
        // The handler uses the locale of the chapter's book. The items are converted to strings
        // and placed relative to the "previous" and "next" element values.
        final ChapterElementSync sync = system.createHandler(chapter.getBook().getLocale());
        sync.importElements(
        		chapter,
                JsonConverter.toStringArray(request.getArray("items")),
                request.getString("previous"), 
                request.getString("next"));
        return toHtml(chapter);
    }
    
    /**
     * Update all the sections in a chapter
     * 
     * @return the updated chapter's html
     */
    @AccessControl2(roles = { Role.WRITER }, handler = EditorAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR })
    public JsonObject update(
            final String chapterId)
    {
        // Clear UNDO/REDO registry
        HistoryRegistry.getInstance().clear(request);

        final Chapter chapter = Chapter.findById(chapterId);
    	// Syncs the whole chapter on behalf of the current user; this method does not look up or
    	// check any single system itself.
    	final ChapterSyncDispatcher sync = new ChapterSyncDispatcher();
    	sync.syncChapter(chapter, currentUser());
    	return toHtml(chapter);
    }

    /**
     * Concatenates each element's edit HTML in the chapter's element order. The finally block
     * closes NumberingContext even when rendering throws.
     */
    private static JsonObject toHtml(final Chapter chapter) {
        try {
            final StringBuilder html = new StringBuilder();
            chapter.getElements().forEach((element) -> {
                html.append(RendererFactory.create(element).toEditHtml());
            });
            return new JsonObject("html", html.toString());
        } finally {
        	NumberingContext.closeContext();
        }
    }
}
