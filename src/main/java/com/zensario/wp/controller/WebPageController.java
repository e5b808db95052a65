/*
 * Serves web pages to readers and page data to administrators. load lets anonymous callers view a
 * PAGE. Unpublished pages need a user with access. Published ones are redirected to their public
 * link unless the call is a preview or comes through the API, and crawlers receive a separately
 * built page. The other endpoints return a page's HTML with CSS generated from it, the name-sorted
 * list of PAGE pages, the web export options from PageConverter, and a profile with the book
 * holders collected for the page.
 */
package com.zensario.wp.controller;

import com.zensario.ErrorType;
import com.zensario.analytics.domain.VisitRecorder;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.ApiRequest;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.crawler.CrawlerDetector;
import com.zensario.crawler.WebPagePageBuilder;
import com.zensario.css.tailwindcss.CssGenerator;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.LibraryResolver;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.wp.convert.PageContext;
import com.zensario.wp.convert.PageConverter;
import com.zensario.wp.view.WebPageView;

import java.util.List;

public class WebPageController extends BaseController {
    
    @AccessControl2(allowAnonymous = true)
    public void load(User user, WebPage page) {        
        // Login CSS is not viewable as a page, so the caller is sent to the sign-on screen
        // instead.
        if (page.getType() == WebPageType.LOGIN_CSS) {
            redirect("/r/signon/login");
            return;
        }
        // Only PAGE pages are rendered here, and this method writes nothing for any other type.
        if (page.getType() == WebPageType.PAGE) {        
            final Publishing publishing = page.getPublishing();
            // Published pages are public. An unpublished page requires a logged-in user for whom
            // canAccess holds, otherwise the call fails with 401.
            if (publishing == null && (user == null || !page.canAccess(user))) {
                throw ErrorType.ERROR_401.newException();
            }        
            final boolean preview = boolParameter("preview");
            // The published link replaces the internal load path inside the servlet path, so
            // trailing segments survive: for page 42 with link L, r/web_page/load/42/x becomes
            // L/x. replaceFirst reads oldRoot as a regular expression.
            if (!preview && publishing != null && !(request instanceof ApiRequest)) {
                //redirect
                final String servletPath = request.getServletPath();            
                final String oldRoot = "r/web_page/load/" + page.getId();
                final String newRoot = publishing.getLink();
                redirect(servletPath.replaceFirst(oldRoot, newRoot));
                return;
            }
            // The visit is recorded before the crawler branch, so crawler hits are counted too;
            // the page id is passed for both id arguments.
            new VisitRecorder().recordVisit(page.getId(), page.getId(), request, response);
            if (CrawlerDetector.isCrawler(request)) {
                final WebPagePageBuilder builder = new WebPagePageBuilder(page);
                WebUtils.writePage(response, builder.toPage());            
                return; 
            }
            final WebPageView view = new WebPageView(page, new LibraryResolver(request), preview);        
            WebUtils.writePage(response, view.buildPage(null));
        }
    }
    
    @AccessControl2(allowAnonymous = true)
    public JsonObject getModule(WebPage page) {
        // Only PAGE pages have a module, and other types are rejected as invalid parameters.
        if (page.getType() != WebPageType.PAGE) {
            throw ErrorType.INVALID_PARAMETER.newException();
        }
        final JsonObject module = new JsonObject();        
        final String html = page.getHtml();
        module.putString("html", html);
        module.putString("css", CssGenerator.generateCssForHtml(html));
        return module;
    } 
    
    @AccessControl2(roles = Role.ADMIN)
    public JsonArray pages() {
        final JsonArray array = new JsonArray();        
        ModelQueries.forEach(WebPage.class, 
            condition -> condition.addEqual("R_TYPE", WebPageType.PAGE),
            OrderBy.asc("R_NAME"), page -> array.addValue(page.toJson(JsonMode.SIMPLE)));
        return array;
    } 
    
    @AccessControl2(roles = Role.ADMIN)
    public JsonObject json(WebPage page) {
        final PageConverter converter = new PageConverter(ExportType.WEB);
        converter.convert(page);
        return converter.toOptions();
    } 
    
    @AccessControl2(roles = Role.ADMIN)
    public JsonObject profile(WebPage page) {
        final PageContext context = new PageContext();        
        context.setPage(page);
        final JsonObject profile = new JsonObject();
        profile.putValue("webPage", page.toJson(JsonMode.SIMPLE));
        profile.putArray("books", array -> {
            final List<BookHolder> items = context.collectBookHolders();
            items.forEach(item -> array.addValue(item.toJson()));
        });        
        return profile;
    }    
}
