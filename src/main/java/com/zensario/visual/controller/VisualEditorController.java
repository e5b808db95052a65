/*
 * Opens the visual editor for one book and saves page content. open checks edit rights and
 * guarantees at least one non-group page. It then arranges the book's pages into a tree, nesting
 * each page's JSON under its parent's children array, and passes the top-level pages to the client
 * script together with the requested pageId. save stores the posted JSON as the page content once
 * the access handler has confirmed book ownership or collaboration.
 */
package com.zensario.visual.controller;

import com.zensario.ErrorType;
import com.zensario.ModuleType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.Book;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.visual.domain.VisualPage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VisualEditorController extends BaseController {

    @AccessControl2(roles = Role.WRITER)
    public void open(User user, Book book, String pageId) {
        if (!book.canEdit(user)) {
            throw ErrorType.ERROR_401.newException();
        }

        Page page = new Page(book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD), book.getLocale());
        page.addWebStyles(Web.WEB, Web.VISUALEDITOR, Web.MATH, Web.CHART, Web.DOC);
        page.applyModule(ModuleType.VISUAL);
        page.addWebScripts(Web.WEB, Web.VISUALEDITOR, Web.VISUAL, Web.MATH, Web.CHART, Web.DOC);
        page.addScript("/resource/mathjax/tex-svg.js");
        JsonObject option = ModuleType.VISUAL.createOption();
        option.putString("id", book.getId());
        option.putString("pageId", pageId);
        option.putBoolean("isOwner", book.isOwner(user));
        option.putBoolean("isCollaborator", book.isCollaborator(user));
        String logo = book.getConfigString("logo", null);
        if (logo != null) {
            option.putString("logo", logo);
        }

        // make sure the book has at least one non-group page
        List<VisualPage> allPages = VisualPage.findByBook(book);
        // When there are no pages, or every page is a group, a default page with sort 1 is saved
        // and added to the in-memory list so this response already shows it.
        if (allPages.stream().noneMatch((it) -> !it.isGroup())) {
            VisualPage p = new VisualPage();
            p.setTitle(I18n.translate("label.base_visual_page"));
            p.setAttribute("R_BOOK_ID", book.getId());
            p.setAttribute("R_SORT", 1);
            p.save();
            allPages.add(p);
        }
        // Groups sort before plain pages because the Boolean comparison is reversed (second before
        // first); within each kind, titles compare case-insensitively, so a group Z precedes a
        // page A.
        allPages.sort((first, second) -> {
            int cmp = Boolean.compare(second.isGroup(), first.isGroup());
            if (cmp != 0) {
                return cmp;
            }
            return first.getTitle().compareToIgnoreCase(second.getTitle());
        });
        Map<String, JsonObject> byId = new LinkedHashMap<>();
        Map<String, List<JsonObject>> childrenByParent = new LinkedHashMap<>();
        // Each page's JSON is indexed by id and queued under its parent id; since pages are
        // visited in sorted order, each children list keeps that order.
        for (VisualPage p : allPages) {
            JsonObject json = p.toJson(JsonMode.SIMPLE);
            byId.put(p.getId(), json);
            String parentId = p.getParentId();
            if (parentId != null) {
                childrenByParent.computeIfAbsent(parentId, (k) -> new ArrayList<>()).add(json);
            }
        }
        // Children are attached to the same JSON objects held in byId, so nested levels carry
        // their own children; a parent id with no matching page leaves those children unattached.
        for (Map.Entry<String, List<JsonObject>> e : childrenByParent.entrySet()) {
            JsonObject parent = byId.get(e.getKey());
            if (parent != null) {
                parent.putValue("children", JsonConverter.buildArray((array) -> {
                    for (JsonObject child : e.getValue()) {
                        array.addValue(child);
                    }
                }));
            }
        }
        // Only pages without a parent go into the top-level array, so a page whose parent id names
        // no loaded page does not appear anywhere in the output.
        option.putValue("pages", JsonConverter.buildArray((array) -> {
            for (VisualPage p : allPages) {
                if (p.getParentId() == null) {
                    array.addValue(byId.get(p.getId()));
                }
            }
        }));

        page.addFormattedScript("Applications.init(() => new VisualEditorController(), %s);", option);

        WebUtils.writePage(response, page);
    }

    @AccessControl2(roles = Role.WRITER, handler = VisualAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public void save(VisualPage page, JsonObject data) {
        // The whole page content is replaced by the rendered JSON text; nothing is merged with the
        // previous content.
        page.setContent(data.render());
        page.save();
    }

}
