/*
 * Creates, updates and removes web pages from editor settings. create and update share
 * applyFields, which copies the name, description, locale, library and project from the JSON and
 * then saves. remove clears the page's library items and publishing before deleting it.
 */
package com.zensario.wp.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Publishing;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.LibraryItem;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

import java.util.logging.Logger;

public class WebPageSettingController extends BaseController {
    
    private static final Logger logger = Logger.getLogger(WebPageSettingController.class.getName());
 
    @Transactional
    @AccessControl2(roles = Role.EDITOR)
    public JsonObject create(JsonObject json) {
        final WebPage page = new WebPage();
        // valueOf throws IllegalArgumentException for an unknown type name and
        // NullPointerException when type is missing, before anything is saved.
        final WebPageType type = WebPageType.valueOf(json.getString("type"));
        page.setType(type);
        applyFields(page, json);   
        return page.toJson(JsonMode.SIMPLE);
    }
    
    @Transactional
    @AccessControl2(roles = Role.EDITOR)
    public JsonObject update(WebPage page, JsonObject json) {
        applyFields(page, json);   
        return page.toJson(JsonMode.SIMPLE);
    }
    
    private static void applyFields(WebPage page, JsonObject json) {
        page.setName(json.getString("name"));
        page.setDescription(json.getString("description"));
        page.setLocale(json.getLocale("locale"));
        page.setAttribute("R_LIBRARY_ID", json.getString("library"));
        String pid = json.getString("project");
        // The explorer's root node id means no project, so it is stored as a null project id.
        if ("root".equals(pid)) {
            pid = null;
        }
        page.setAttribute("R_PROJECT_ID", pid);
        page.save();
    }

    @AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
    @Transactional
    public void remove(WebPage page) {
        final WebPageType type = page.getType();
        // Library items of a PAGE are keyed by its id in R_BOOK_ID, so they are removed with it;
        // other types skip this step.
        if (type == WebPageType.PAGE) {
            ModelQueries.delete(LibraryItem.class, 
                    Condition.ofPairs("R_BOOK_ID", page.getId()));
        }
        final Publishing publishing = page.getPublishing();
        if (publishing != null) {
            publishing.delete();
        }
        // The page is deleted last, after its dependents; the log line that follows still uses the
        // in-memory page object to describe it.
        page.delete();
        logger.info("web_page("+page+")_removed_by_"+currentUser());
    }    
}
