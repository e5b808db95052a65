/*
 * Stores a site's settings as a Model: name, URLs, a Markdown pattern and replacement, and a URL
 * filter. It finds and deletes its SiteLink rows by R_SITE_ID. toLinksJson loads the chapters for
 * all links in one query and attaches each one to its link's JSON.
 */
package com.zensario.markdown.domain;

import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Site extends Model {

    private static final long serialVersionUID = 1L;

    public static Site find(String siteId) {
        return ModelQueries.findById(Site.class, siteId);
    }

    private String name;
    public String getName() {
        return this.name;
    }
    public final void setName(String name) {
        this.name = name;
    }

    private String url;
    public String getUrl() {
        return this.url;
    }
    public final void setUrl(String url) {
        this.url = url;
    }

    private String startUrl;
    public String getStartUrl() {
        return this.startUrl;
    }
    public final void setStartUrl(String startUrl) {
        this.startUrl = startUrl;
    }

    private String markdownPattern;
    public String getMarkdownPattern() {
        return this.markdownPattern;
    }
    public final void setMarkdownPattern(String markdownPattern) {
        this.markdownPattern = markdownPattern;
    }

    private String markdownReplacement;
    public String getMarkdownReplacement() {
        return this.markdownReplacement;
    }
    public final void setMarkdownReplacement(String markdownReplacement) {
        this.markdownReplacement = markdownReplacement;
    }

    private String urlFilter;
    public String getUrlFilter() {
        return this.urlFilter;
    }
    public final void setUrlFilter(String urlFilter) {
        this.urlFilter = urlFilter;
    }

    /**
     * Returns links of every type except IMG, so DOC and PENDING links are both included.
     */
    public List<SiteLink> getLinks() {
        return ModelQueries.findAll(SiteLink.class, (Condition condition) -> {
            condition.addEqual("R_SITE_ID", this.getId());
            condition.addNotEqual("R_TYPE", SiteResourceType.IMG);
        });
    }

    // Links as JSON, each with its chapter attached when it has one
    public final JsonArray toLinksJson() {
        // Collects the distinct, non-blank chapter ids first, so all chapters load in one IN query
        // instead of one query per link.
        Set<String> chapterIds = new HashSet<>();

        List<SiteLink> links = this.getLinks();
        for (SiteLink link : links) {
            String chapterId = link.getChapterId();
            if (StringUtils.isNotBlank(chapterId)) {
                chapterIds.add(chapterId);
            }
        }

        Map<String, Chapter> chaptersById = new HashMap<>();
        // The query is skipped when no link has a chapter, so an empty IN list is never built.
        if (!chapterIds.isEmpty()) {
            ModelQueries.forEach(Chapter.class, (Condition condition) -> {
                condition.addInValues("R_ID", chapterIds);
            }, (Chapter chapter) -> {
                chaptersById.put(chapter.getId(), chapter);
            });
        }

        JsonArray linksJson = new JsonArray();
        for (SiteLink link : links) {
            JsonObject linkJson = link.toJson(JsonMode.SIMPLE);

            // A link with a blank chapter id, or whose chapter was not found, gets no "chapter"
            // key; a HashMap lookup with a null key simply returns null.
            Chapter chapter = chaptersById.get(link.getChapterId());
            if (chapter != null) {
                linkJson.putValue("chapter", chapter.toJson(JsonMode.SIMPLE));
            }

            linksJson.addValue(linkJson);
        }

        return linksJson;
    }

    /**
     * Deletes every link of the site, including IMG ones, unlike getLinks, which leaves IMG out.
     */
    public final void deleteLinks() {
        ModelQueries.delete(SiteLink.class, (Condition condition) -> {
            condition.addEqual("R_SITE_ID", this.getId());
        });
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject json = new JsonObject();
        json.putString("id", this.getId());
        json.putString("name", this.name);
        json.putString("url", this.url);
        json.putString("startUrl", this.startUrl);
        json.putString("markdownPattern", this.markdownPattern);
        json.putString("markdownReplacement", this.markdownReplacement);
        json.putString("urlFilter", this.urlFilter);
        json.putLong("createTime", this.getCreateTimeInMillis());
        json.putLong("updateTime", this.getUpdateTimeInMillis());
        return json;
    }

}
