/*
 * Models a banner whose schedule, targeting and flags live in a JSON option object stored in the
 * R_JSON attribute, while name, type, state, locale and content are plain fields. getOption parses
 * that attribute once and caches it. The time-window, target, document and page getters and the
 * modal and locale-filter flags all read from that cached object, and setOption replaces both the
 * cache and the attribute. isActive combines the state with the start and end times. toJson builds
 * a different field set for each JsonMode, and the VIEW mode resolves stored document and page ids
 * to books and web pages.
 */
package com.zensario.book.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.WebUtils;
import com.zensario.book.BookUtils;
import com.zensario.book.page.WebPage;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonValue;
import com.zensario.model.Model;
import com.zensario.util.AppUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class Banner extends Model {
    private static final long serialVersionUID = 8935725642545263495L;

    private static final Logger LOGGER = Logger.getLogger(Banner.class.getName());

    private String name;

    private BannerType type;

    private BannerState state;

    /**
     * Null means the banner is not tied to one locale; getLocale may fill it from the current
     * request.
     */
    private Locale locale;

    private String content;

    /**
     * Cached parse of the R_JSON attribute; null until getOption or setOption fills it.
     */
    private JsonObject option;

    public String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setType(BannerType type) {
        this.type = type;
    }

    public BannerState getState() {
        // A missing state counts as active, so a banner saved without a state is still shown.
        if (state == null) return BannerState.ACTIVE;
        return state;
    }

    public boolean isActive() {
        if (getState() != BannerState.ACTIVE) return false;
        try {
            String startTime = getStartTime();
            String endTime = getEndTime();
            // With neither bound set, the banner is active at any time. A bound of the wrong
            // length reads as absent, because getStartTime and getEndTime return null for anything
            // that is not 16 characters long.
            if (startTime == null && endTime == null) return true;
            long now = System.currentTimeMillis();
            if (startTime != null) {
                // Both checks use the same captured now. Only a start strictly after now or an end
                // strictly before now rejects the banner, so both bounds are inclusive.
                if (parseDateTime(startTime).getTimeInMillis() > now) {
                    return false;
                }
            }
            if (endTime != null) {
                if (parseDateTime(endTime).getTimeInMillis() < now) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    // expects "yyyy-MM-dd HH:mm"
    private static Calendar parseDateTime(String s) {
        // Fixed offsets: characters 0-3 hold the year, 5-6 the month, 8-9 the day, 11-12 the hour
        // and 14-15 the minute. The separators at 4, 7, 10 and 13 are not checked.
        int year = Integer.parseInt(s.substring(0, 4));
        // Calendar months start at zero, so a month field of 03 becomes 2.
        int month = Integer.parseInt(s.substring(5, 7)) - 1;
        int day = Integer.parseInt(s.substring(8, 10));
        int hour = Integer.parseInt(s.substring(11, 13));
        int minute = Integer.parseInt(s.substring(14, 16));
        // The calendar starts at the current time in the default time zone. set overwrites year
        // through seconds and leaves the millisecond field from the moment of creation.
        Calendar result = new GregorianCalendar();
        result.set(year, month, day, hour, minute, 0);
        return result;
    }

    /**
     * True when the banner has a locale of its own; otherwise it is shown in every locale.
     */
    public final boolean isLocaleSpecific() {
        return locale != null;
    }

    public final void setState(BannerState state) {
        this.state = state;
    }

    public Locale getLocale() {
        // Resolves the locale from the current request when none is set. Korean and Japanese map
        // to language-only locales and English maps to en_US; any other language, or no request
        // locale, leaves it null. The result is stored in the field, so isLocaleSpecific reports
        // true afterwards.
        if (this.locale == null) {
            Locale l = RequestContext.getLocale();
            if (l != null) {
                switch (l.getLanguage()) {
                case "ko": this.locale = new Locale(Locale.KOREAN.getLanguage()); break;
                case "en": this.locale = new Locale("en", "US"); break;
                case "ja": this.locale = new Locale(Locale.JAPANESE.getLanguage()); break;
                }
            }
        }
        return this.locale;
    }

    public final void setLocale(Locale locale) {
        this.locale = locale;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public String getStartTime() {
        // Only a 16-character value, the length of yyyy-MM-dd HH:mm, counts; null or any other
        // length yields null.
        String startTime = getOption().getString("start_time");
        if (startTime == null) return null;
        if (startTime.length() != 16) return null;
        return startTime;
    }

    public String getEndTime() {
        // Same 16-character rule as getStartTime, applied to end_time.
        String endTime = getOption().getString("end_time");
        if (endTime == null) return null;
        if (endTime.length() != 16) return null;
        return endTime;
    }

    public DocumentTarget getTarget() {
        // Enum.valueOf throws when target is missing or unknown; the default option built by
        // getOption sets it to ALL.
        return DocumentTarget.valueOf(getOption().getString("target"));
    }

    public DocumentTarget getPageTarget() {
        JsonObject option = getOption();
        // Options without a pageTarget key fall back to ALL instead of throwing as getTarget
        // would.
        if (option.hasKey("pageTarget")) {
            return DocumentTarget.valueOf(getOption().getString("pageTarget"));
        } else {
            return DocumentTarget.ALL;
        }
    }

    public Set<String> getDocuments() {
        Set<String> documentIds = new HashSet<>();
        JsonArray documents = getOption().getArray("documents");
        // With no documents array the result is an empty, mutable set. Each item is added in its
        // toString form, and the set drops duplicates.
        if (documents == null) return documentIds;
        for (JsonValue item : documents.getItems()) {
            documentIds.add(item.toString());
        }
        return documentIds;
    }

    public Set<String> getPages() {
        Set<String> pageIds = new HashSet<>();
        JsonArray pages = getOption().getArray("pages");
        // Same handling as getDocuments, applied to the pages array.
        if (pages == null) return pageIds;
        for (JsonValue item : pages.getItems()) {
            pageIds.add(item.toString());
        }
        return pageIds;
    }

    public JsonObject getOption() {
        if (this.option == null) {
            // Parsed once per instance. Later changes to R_JSON made without setOption are not
            // seen, because the cached object is returned.
            String s = getStringAttribute("R_JSON");
            if (s == null) {
                // Without stored JSON, a default that targets all documents and all pages is
                // built. It stays in memory only until setOption writes it to R_JSON.
                option = new JsonObject();
                option.putString("target", DocumentTarget.ALL.toString());
                option.putString("pageTarget", DocumentTarget.ALL.toString());
            } else {
                option = new JsonParser(s).parseObject();
            }
        }
        return option;
    }

    public final void setOption(JsonObject option) {
        this.option = option;
        // Rendering into R_JSON keeps the attribute and the cached object in step.
        setAttribute("R_JSON", option.render());
    }

    public boolean isClosable() {
        // Only the WEB_VIEWER and WEB_VIEWER_LOGIN types can be closable, and only when no start
        // or end time applies. A scheduled banner, or any other type, gets false.
        if (BannerType.WEB_VIEWER == type || BannerType.WEB_VIEWER_LOGIN == type) {
            if (StringUtils.isBlank(getStartTime()) && StringUtils.isBlank(getEndTime())) {
                return true;
            }
        }
        return false;
    }

    public boolean isModal() {
        return getOption().isTrue("modal");
    }

    public final boolean isFilterByUserLocale() {
        return getOption().isTrue("filterByUserLocale");
    }

    private String toHtml() {
        XmlWriter xml = new XmlWriter();
        xml.openTag("ui-banner");
        // The name goes to appendText as it is, while the content is first passed through
        // WebUtils.escapeHtml.
        xml.openTag("h1").appendText(name).openTag("/h1");
        xml.openTag("p").appendText(WebUtils.escapeHtml(content)).openTag("/p");
        xml.openTag("/ui-banner");
        return xml.toString();
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        // id, name, modal and filterByUserLocale are shared by every mode; each branch then adds
        // its own fields, and a mode without a branch returns only these four.
        JsonObject json = new JsonObject();
        json.putString("id", getId());
        json.putString("name", name);
        json.putBoolean("modal", isModal());
        json.putBoolean("filterByUserLocale", isFilterByUserLocale());
        if (mode == JsonMode.SIMPLE) {
            json.putBoolean("closable", isClosable());
            json.putString("content", WebUtils.escapeHtml(content));
            json.putLong("time", getUpdateTimeInMillis());
        } else if (mode == JsonMode.FORM) {
            // The combined type is split back into its single places, so WEB_VIEWER_APP becomes
            // [WEB_VIEWER, APP]; NONE leaves the type key out.
            if (type != BannerType.NONE){
                JsonArray types = new JsonArray();
                if (type.isWebViewer()) {
                    types.addEnum(BannerType.WEB_VIEWER);
                }
                if (type.isLogin()) {
                    types.addEnum(BannerType.LOGIN);
                }
                if (type.isApp()) {
                    types.addEnum(BannerType.APP);
                }
                json.putValue("type", types);
            }
            json.putLocale("locale", locale);
            json.putBoolean("state", state == BannerState.ACTIVE);
            json.putLocale("locale", locale);
            json.putValue("startTime", JsonConverter.parseDateTime(getStartTime()));
            json.putValue("endTime", JsonConverter.parseDateTime(getEndTime()));
            json.putString("content", content);
            json.putEnum("target", getTarget());
            json.putEnum("pageTarget", getPageTarget());
        } else if (mode == JsonMode.VIEW) {
            // VIEW returns display values instead of raw ones: the translated type label, the
            // locale display name and the content rendered by toHtml.
            json.putBoolean("webViewer", type.isWebViewer());
            json.putString("type", type.getLabel());
            json.putBoolean("state", state == BannerState.ACTIVE);
            json.putString("locale", AppUtils.getLocaleDisplayName(locale));
            json.putString("startTime", getStartTime());
            json.putString("endTime", getEndTime());
            json.putString("content", toHtml());
            DocumentTarget target = getTarget();
            json.putEnum("target", target);
            json.putString("targetLabel", target.getLabel());
            // Document ids are resolved only for a SELECTED target. Ids with no matching book are
            // skipped, so the list can be shorter than getDocuments.
            if (target == DocumentTarget.SELECTED) {
                json.putArray("documents", docs -> {
                    getDocuments().forEach(doc -> {
                        Book book = BookUtils.findBookById(doc);
                        if (book != null) {
                            docs.addObject(knowledge -> {
                                knowledge.putString("id", doc);
                                knowledge.putString("title", book.formatTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.HTML_MD}));
                            });
                        }
                    });
                });
            }
            DocumentTarget pageTarget = getPageTarget();
            json.putEnum("pageTarget", pageTarget);
            json.putString("pageTargetLabel", pageTarget.getLabel(true));
            // Pages follow the same rule: they are listed only for a SELECTED page target, and ids
            // that WebPage.findById cannot resolve are skipped.
            if (pageTarget == DocumentTarget.SELECTED) {
                json.putArray("pages", pages -> {
                    getPages().forEach(page -> {
                        WebPage wp = WebPage.findById(page);
                        if (wp != null) {
                            pages.addObject(page2 -> {
                                page2.putString("id", page);
                                page2.putString("name", wp.getName());
                            });
                        }
                    });
                });
            }
        } else if (mode == JsonMode.LIST) {
            // LIST adds the type label, the state, the locale display name and the create and
            // update times.
            json.putString("type", type.getLabel());
            json.putString("state", state.getLabel());
            json.putLocale("locale", locale);
            json.putBoolean("state", state == BannerState.ACTIVE);
            json.putString("locale", AppUtils.getLocaleDisplayName(locale));
            json.putLong("createTime", getCreateTimeInMillis());
            json.putLong("updateTime", getUpdateTimeInMillis());
        } else if (mode == JsonMode.WEB) {
            // WEB sends both the toHtml markup and the raw content.
            json.putLong("time", getUpdateTimeInMillis());
            json.putBoolean("closable", isClosable());
            json.putBoolean("modal", isModal());
            json.putString("html", toHtml());
            json.putString("content", content);
        }
        return json;
    }

    @Override
    public String toString() {
        // Formats as id/name; for example, id b1 with name Notice gives b1/Notice.
        return String.format("%s/%s", getId(), getName());
    }
}
