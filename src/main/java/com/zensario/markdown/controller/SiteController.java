/*
 * Gives admins pages and actions for managing crawl sites: listing, viewing, creating and editing
 * them, deleting a site or its collected links, crawling its pages into saved links, and starting
 * book creation from it. A running crawl is kept in a static map keyed by site id, so stopCrawl,
 * called in a separate request, can reach the same PageCrawler while crawl is still running.
 */
package com.zensario.markdown.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.markdown.domain.CreateBookFromSiteWork;
import com.zensario.markdown.domain.PageCrawler;
import com.zensario.markdown.domain.Site;
import com.zensario.markdown.domain.SiteLink;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.work.WorkManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class SiteController extends BaseController
{
    /**
     * The map is shared by all requests, and ConcurrentHashMap lets crawl and stopCrawl use it
     * from different threads.
     */
    private static final Map<String, PageCrawler> activeCrawls = new ConcurrentHashMap<>();

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load()
    {
        return new ViewResult("Sites", ModelQueries.toJsonArray(Site.class, OrderBy.asc("R_NAME")));
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult view(Site site)
    {
        JsonObject json = new JsonObject();
        json.putValue("site", site.toJson(JsonMode.VIEW));
        json.putValue("links", site.toLinksJson());
        return new ViewResult("Site", json);
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult create()
    {
        // Reuses the edit form with a null site, so the form receives an empty JSON object.
        return update(null);
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult update(Site site)
    {
        JsonObject json = new JsonObject();
        if (site != null)
        {
            json.putValue("site", site.toJson(JsonMode.SIMPLE));
        }
        return new ViewResult("SiteForm", json);
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public JsonObject save(JsonObject json)
    {
        String siteId = json.getString("id");
        // A blank or missing id means a new site, and otherwise the existing site is loaded and
        // updated.
        boolean isCreate = StringUtils.isBlank(siteId);
        Site site = isCreate ? new Site() : Site.find(siteId);

        site.setName(json.getString("name"));
        if (isCreate)
        {
            String url = json.getString("url");
            // The URL is set and checked for duplicates only on create, so editing never changes a
            // site's URL.
            if (!ModelQueries.findAll(Site.class, where -> where.addEqual("R_URL", url)).isEmpty())
            {
                throw ErrorType.INVALID_PARAMETER.newExceptionWithMessage(I18n.translate("label.duplicate_site_url"));
            }
            site.setUrl(url);
        }

        site.setStartUrl(json.getString("startUrl"));

        site.setMarkdownPattern(json.getString("markdownPattern"));
        site.setMarkdownReplacement(json.getString("markdownReplacement"));

        site.setUrlFilter(json.getString("urlFilter"));

        site.save();

        return site.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void remove(Site site)
    {
        // Links are deleted before the site itself, and both run within the same transactional
        // call.
        site.deleteLinks();
        site.delete();
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void removeLinks(Site site)
    {
        site.deleteLinks();
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public JsonArray crawl(Site site)
    {
        PageCrawler crawler = new PageCrawler(site);
        activeCrawls.put(site.getId(), crawler);

        try
        {
            // Links are saved only after crawl returns, so an exception thrown from crawl means no
            // links are saved.
            List<SiteLink> links = crawler.crawl();
            for (SiteLink link : links)
            {
                link.save();
            }
        }
        finally
        {
            // The entry is removed even when crawling or saving throws, so stopCrawl finds no
            // crawler once this call has finished.
            activeCrawls.remove(site.getId());
        }

        return site.toLinksJson();
    }

    @AccessControl2(roles = Role.ADMIN)
    public void stopCrawl(Site site)
    {
        PageCrawler crawler = activeCrawls.get(site.getId());
        // Does nothing when no crawl is registered for this site.
        if (crawler != null) crawler.stop();
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonObject createBook(User loginUser, Site site, JsonObject data)
    {
        CreateBookFromSiteWork work = new CreateBookFromSiteWork(loginUser, site, data);
        // Hands the work to WorkManager and returns the JSON that submit produces.
        return WorkManager.instance.submit(work);
    }
}
