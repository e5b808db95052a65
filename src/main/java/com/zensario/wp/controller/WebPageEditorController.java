/*
 * Backs the page code editor for editors. load opens the editor view, but the four special-page
 * names redirect to the stored special page's id. get and save resolve an id through findPage,
 * check canAccess, and read or write either the page's CSS or its HTML. An id that is not a stored
 * page but names a WebPageType yields an unsaved page of that type, so a special page can be
 * edited before it exists.
 */
package com.zensario.wp.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.web.WebUtils;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.wp.view.WebPageEditorView;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WebPageEditorController extends BaseController {
    
    private static final Logger logger = Logger.getLogger(WebPageEditorController.class.getName());
    
    @AccessControl2(roles = Role.EDITOR)
    public void load(User user, String id) {       
        final WebPage special = findSpecialPage(id);
        if (special != null) {
            //redirect
            redirect("/r/web_page_editor/load/"+special.getId());
            return;
        }
        WebUtils.writePage(response, new WebPageEditorView(user, id).buildPage());
    }
    
    /**
     * Maps the four special-page names to their stored pages; a null id or any other id gives
     * null.
     */
    private static WebPage findSpecialPage(String id) {
        if (id == null) {
            return null;
        } 
        return switch (id) {
            case "LOGIN_CSS" -> WebPage.getLoginCss();
            case "BANNER_CSS" -> WebPage.getBannerCss();
            case "JSON_ES_TABLE" -> WebPage.getESTable();
            case "ROBOTS" -> WebPage.getRobots();
            default -> null;
        };
    }
    
    @AccessControl2(roles = Role.EDITOR)
    public JsonObject get(User user, String id, String mime) {
        final WebPage page = findPage(id, true);
        if (page == null) {
            throw ErrorType.ERROR_404.newException();
        }
        if (!page.canAccess(user)) {
            throw ErrorType.ERROR_401.newException();
        }
        final JsonObject json = page.toJson(JsonMode.SIMPLE);        
        final WebPageType type = page.getType();
        String code;
        // CSS types always edit CSS, and for other types a mime of css asks for the CSS instead of
        // the HTML. Only the HTML branch turns null into an empty string.
        if (type.isCss()) {
            code = page.getCss();
        } else if ("css".equals(mime)) {
            code = page.getCss();
        } else {            
            code = page.getHtml();
            if (code == null) {
                code = "";
            }
        }        
        json.putString("code", code);
        return json;
    }
    
    /**
     * Looks the id up as a stored page first. If none exists and the id is a WebPageType name, it
     * returns the special page for that name if there is one. Otherwise it returns a new unsaved
     * page of that type in the current user's locale, with its id set to the type name only when
     * html is true. An id that is neither logs the parse error and returns null, which callers
     * turn into a 404.
     */
    private WebPage findPage(String id, boolean html) {
        WebPage page = WebPage.findById(id);
        if (page == null) {
            try {
                final WebPageType type = WebPageType.valueOf(id);
                page = findSpecialPage(id);
                if (page != null) {
                    return page;
                }                
                page = new WebPage();
                if (html) {
                    page.setId(type.toString());
                }
                page.setType(type);
                final User user = currentUser();
                page.setLocale(user.getLocale());
            } catch (IllegalArgumentException ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }                        
        }
        return page;
    }
    
    @Transactional
    @AccessControl2(roles = Role.EDITOR)
    public void save(String id, JsonObject json) {        
        final String code = json.getString("code");
        WebPage page = findPage(id, false);
        if (page == null) {
            throw ErrorType.ERROR_404.newException();
        }
        if (!page.canAccess(currentUser())) {
            throw ErrorType.ERROR_401.newException();
        }
        final WebPageType type = page.getType();
        if (type.isCss()) {
            page.setCss(code);
        } else {
            page.setHtml(code);
        }
        page.save();
    }
}
