/*
 * Admin-only management of banners: list, view and form views, saving from form JSON, deletion,
 * and toggling which documents and pages a banner targets. Settings beyond type, name, state,
 * locale and content live in the banner's option JSON. Each write reads that JSON with getOption,
 * changes it and stores it back with setOption before saving. The document and page lists can be
 * toggled only when the matching target is SELECTED.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Banner;
import com.zensario.book.domain.BannerState;
import com.zensario.book.domain.BannerType;
import com.zensario.book.domain.DocumentTarget;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class BannerController extends BaseController {

    private final static Logger logger = Logger.getLogger(BannerController.class.getName());

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load() {
        return new ViewResult("Banners", ModelQueries.toJsonArray(Banner.class, JsonMode.LIST));
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult view(Banner banner) {
        JsonObject json = new JsonObject();
        json.putValue("banner", banner.toJson(JsonMode.VIEW));
        return new ViewResult("Banner", json);
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult create() {
        // update(null) renders the form without a "banner" entry, giving the blank creation form.
        return update(null);
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult update(Banner banner) {
        JsonObject json = new JsonObject();
        if (banner != null) {
            json.putValue("banner", banner.toJson(JsonMode.FORM));
        }
        json.putArray("types", array -> {
            // The form offers exactly these three banner types.
            for (BannerType type : new BannerType[]{BannerType.WEB_VIEWER, BannerType.LOGIN, BannerType.APP}) {
                array.addValue(type.toJson(JsonMode.SIMPLE));
            }
        });
        json.putArray("targets", array -> {
            for (DocumentTarget target : DocumentTarget.values()) {
                // targets and pageTargets list the same DocumentTarget values. They differ only in
                // the flag passed to toJson: false for document targets, true for page targets.
                array.addValue(target.toJson(false, JsonMode.SIMPLE));
            }
        });
        json.putArray("pageTargets", array -> {
            for (DocumentTarget target : DocumentTarget.values()) {
                array.addValue(target.toJson(true, JsonMode.SIMPLE));
            }
        });
        return new ViewResult("BannerForm", json);
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public JsonObject save(JsonObject json) {
        String id = json.getString("id");
        // A blank id means a new banner; otherwise the existing one is loaded by id.
        Banner banner = StringUtils.isBlank(id) ? new Banner() : ModelQueries.getById(Banner.class, id);

        banner.setType(BannerType.getType(JsonConverter.toStringArray(json.getArray("type"))));
        banner.setName(json.getString("name"));
        // state is ACTIVE only when the flag is true; a missing or false flag gives INACTIVE.
        banner.setState(json.isTrue("state") ? BannerState.ACTIVE : BannerState.INACTIVE);
        banner.setLocale(json.getLocale("locale"));
        banner.setContent(json.getString("content"));

        JsonObject option = banner.getOption();
        option.putString("start_time", JsonConverter.formatDateTime(json.getObject("startTime")));
        option.putString("end_time", JsonConverter.formatDateTime(json.getObject("endTime")));
        option.putBoolean("modal", json.isTrue("modal"));

        String target = json.getString("target");
        // A blank target falls back to ALL. Any other value must name a DocumentTarget exactly, or
        // valueOf throws; the same holds for pageTarget.
        option.putEnum("target", StringUtils.isBlank(target) ? DocumentTarget.ALL : DocumentTarget.valueOf(target));
        String pageTarget = json.getString("pageTarget");
        option.putEnum("pageTarget", StringUtils.isBlank(pageTarget) ? DocumentTarget.ALL : DocumentTarget.valueOf(pageTarget));
        option.putBoolean("filterByUserLocale", json.isTrue("filterByUserLocale"));
        banner.setOption(option);

        String start = banner.getStartTime();
        String end = banner.getEndTime();
        // When both times are set, they are compared as strings with compareTo. A start after the
        // end returns an error JSON before save, so nothing is stored. If either time is blank, no
        // check is made.
        if (StringUtils.isNotBlank(start) && StringUtils.isNotBlank(end) && start.compareTo(end) > 0) {
            return errorJson(I18n.translate("label.start_end_time_validation"));
        }

        banner.save();
        return banner.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
    @Transactional
    public void remove(Banner banner) {
        banner.delete();
        // The log line comes after the delete and uses the banner's string form and the current
        // user.
        logger.info("banner(" + banner + ")_removed_by_" + currentUser());
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void toggleDocument(Banner banner, String docId, boolean selected) {
        // Document toggling is rejected unless the banner's target is SELECTED.
        if (banner.getTarget() != DocumentTarget.SELECTED) {
            throw new IllegalStateException("invalid_document_target");
        }

        Set<String> docIds = banner.getDocuments();
        // Adding an id already present, or removing one that is absent, saves nothing, but the log
        // line below is written in both cases.
        if (selected) {
            if (!docIds.contains(docId)) {
                JsonObject option = banner.getOption();
                option.getOrCreateArray("documents").addString(docId);
                banner.setOption(option);
                banner.save();
            }
        } else {
            if (docIds.contains(docId)) {
                JsonObject option = banner.getOption();
                JsonArray array = option.getOrCreateArray("documents");
                JsonArray documents = new JsonArray();
                // Removal rebuilds the array, keeping every entry except those equal to docId, so
                // any duplicates of it are dropped too.
                array.forEachString(newDocId -> { if (!docId.equals(newDocId)) { documents.addString(newDocId); } });
                option.putValue("documents", documents);
                banner.setOption(option);
                banner.save();
            }
        }

        logger.info(String.format("document(%s)_%s_to_banner(%s)_by_%s", docId, selected ? "added" : "removed", banner, currentUser()));
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void togglePage(Banner banner, String pageId, boolean selected) {
        // Follows the same rules as toggleDocument, applied to the page target and the "pages"
        // array.
        if (banner.getPageTarget() != DocumentTarget.SELECTED) {
            throw new IllegalStateException("invalid_document_target");
        }

        Set<String> pageIds = banner.getPages();
        if (selected) {
            if (!pageIds.contains(pageId)) {
                JsonObject option = banner.getOption();
                option.getOrCreateArray("pages").addString(pageId);
                banner.setOption(option);
                banner.save();
            }
        } else {
            if (pageIds.contains(pageId)) {
                JsonObject option = banner.getOption();
                JsonArray array = option.getOrCreateArray("pages");
                JsonArray pages = new JsonArray();
                array.forEachString(newPageId -> { if (!pageId.equals(newPageId)) { pages.addString(newPageId); } });
                option.putValue("pages", pages);
                banner.setOption(option);
                banner.save();
            }
        }

        logger.info(String.format("page(%s)_%s_to_banner(%s)_by_%s", pageId, selected ? "added" : "removed", banner, currentUser()));
    }
}
