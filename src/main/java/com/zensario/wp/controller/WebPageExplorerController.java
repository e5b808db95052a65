/*
 * Builds the project tree for the web-page explorer and fills each node's children with pages. The
 * tree comes from ProjectTreeBuilder. The node with id root receives every page without a project
 * except image assets, plus unsaved placeholders for any special page type not yet stored. Every
 * other node receives the pages whose project id matches it, and children are queried in name
 * order.
 */
package com.zensario.wp.controller;

import com.zensario.api.domain.ProjectTreeBuilder;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.project.ProjectType;

import java.util.List;

public class WebPageExplorerController extends BaseController {
    
    @AccessControl2(roles = Role.EDITOR)
    public JsonArray getAll(User user) {
        final JsonArray tree = new ProjectTreeBuilder().toJsonTree(user, ProjectType.WEB_PAGE);
        tree.forEachObject(json -> {
            final String projectId = json.getString("id");
            // The root node stands for pages without a project, so it is queried by a null project
            // id rather than by its own id.
            if ("root".equals(projectId)) {
                //collect web_pages without project
                final List<WebPage> list = ModelQueries.findAll(WebPage.class, condition -> {
                    condition.addIsNull("R_PROJECT_ID");
                    condition.addNotEqual("R_TYPE", WebPageType.IMAGE_ASSET);
                }, OrderBy.asc("R_NAME"));
                //ensure special pages (login css, banner css, ESTABLE, robots)
                if (!containsPageType(list, WebPageType.LOGIN_CSS)) {
                    final WebPage login = new WebPage();
                    login.setId(WebPageType.LOGIN_CSS.toString());
                    login.setType(WebPageType.LOGIN_CSS);
                    list.add(0, login);
                }
                if (!containsPageType(list, WebPageType.BANNER_CSS)) {
                    final WebPage banner = new WebPage();
                    banner.setId(WebPageType.BANNER_CSS.toString());
                    banner.setType(WebPageType.BANNER_CSS);
                    list.add(0, banner);                    
                }
                if (!containsPageType(list, WebPageType.JSON_ES_TABLE)) {
                    final WebPage estable = new WebPage();
                    estable.setId(WebPageType.JSON_ES_TABLE.toString());
                    estable.setType(WebPageType.JSON_ES_TABLE);
                    list.add(0, estable);                    
                }
                if (!containsPageType(list, WebPageType.ROBOTS)) {
                    final WebPage robots = new WebPage();
                    robots.setId(WebPageType.ROBOTS.toString());
                    robots.setType(WebPageType.ROBOTS);
                    list.add(0, robots);                    
                }
                //put collected web pages as children of root
                json.putValue("children", JsonConverter.toJsonArrayWithMode(list, JsonMode.SIMPLE));
                return;
            }
            //put children web_pages to project
            final JsonArray webPages = ModelQueries.toJsonArray(WebPage.class, 
                    condition -> condition.addEqual("R_PROJECT_ID", projectId), OrderBy.asc("R_NAME"));
            json.putValue("children", webPages);
        });
        return tree;
    }
    
    /**
     * True when any page in the list has exactly this type; an empty list gives false.
     */
    private static boolean containsPageType(List<WebPage> list, WebPageType type) {
        return list.stream().anyMatch(page -> {
            if (page.getType() == type) {
                return true;
            }
            return false;
        });
    } 
    
    @AccessControl2(roles = Role.EDITOR)
    public JsonObject get(WebPage page) {
        return page.toJson(JsonMode.SIMPLE);
    }     
    
    /**
     * Returns the same project tree as getAll without filling in any pages.
     */
    @AccessControl2(roles = Role.EDITOR)
    public JsonArray getProjects(User user) {
        return new ProjectTreeBuilder().toJsonTree(user, ProjectType.WEB_PAGE);
    }
}
