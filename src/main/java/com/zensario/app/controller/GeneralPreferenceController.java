/*
 * Admin pages for general preferences. load builds a read-only summary of every preference for the
 * "Preference" view. update returns the raw values of one group ("basics", "option" or "book") for
 * the "PreferenceForm" editor. save writes one posted group back, then broadcasts a refresh event
 * to the cluster and clears the response cache. When a backup app is present, save writes only a
 * few fields, and the supportBackup flag sent with both views reflects that same condition.
 */
package com.zensario.app.controller;

import com.zensario.base.WelcomePage;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonObject;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.util.AppUtils;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class GeneralPreferenceController extends BaseController {

    private static final Logger logger = Logger.getLogger(GeneralPreferenceController.class.getName());

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load() {
        JsonObject object = new JsonObject();
        // Uses the same AppUtils.hasBackupApp check that save uses to decide which fields it
        // writes.
        object.putBoolean("supportBackup", AppUtils.hasBackupApp());
        object.putString("title", Preference.TITLE.getString());
        object.putString("domainUrl", Preference.DOMAIN_URL.getString());
        // The summary shows the welcome page rendered through WelcomePage. The edit form in update
        // shows the raw stored string instead.
        object.putString("welcomePage", new WelcomePage().toString());
        object.putString("publishingLinkPrefix", Preference.PUBLISHING_LINK_PREFIX.getString());
        object.putString("exportFilenamePattern", Preference.EXPORT_FILENAME_PATTERN.getString());
        object.putBoolean("allowAccountSignup", Preference.ALLOW_ACCOUNT_SIGNUP.getBoolean());
        object.putBoolean("hideErrorStacktrace", Preference.HIDE_ERROR_STACKTRACE.getBoolean());
        object.putBoolean("useComplexPassword", Preference.USE_COMPLEX_PASSWORD.getBoolean());
        object.putBoolean("sortProjectByName", Preference.SORT_PROJECT_BY_NAME.getBoolean());
        object.putBoolean("allowReviewerToAccessHiddenChapter", Preference.ALLOW_REVIEWER_TO_ACCESS_HIDDEN_CHAPTER.getBoolean());
        object.putBoolean("allowWriterToEditLibrary", Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean());
        object.putBoolean("isHalfTitlePageIncludedInTitleChapter", Preference.IS_HALF_TITLE_PAGE_INCLUDED_IN_TITLE_CHAPTER.getBoolean());
        object.putBoolean("isBlankPageIncludedInTitleChapter", Preference.IS_BLANK_PAGE_INCLUDED_IN_TITLE_CHAPTER.getBoolean());
        object.putBoolean("isTitlePageIncludedInTitleChapter", Preference.IS_TITLE_PAGE_INCLUDED_IN_TITLE_CHAPTER.getBoolean());
        object.putBoolean("setAdminAsOwner", Preference.SET_ADMIN_AS_OWNER.getBoolean());
        object.putBoolean("setAdminAsProjectLeader", Preference.SET_ADMIN_AS_PROJECT_LEADER.getBoolean());
        object.putBoolean("disablePdfDownload", Preference.DISABLE_PDF_DOWNLOAD.getBoolean());
        object.putBoolean("disableEpubDownload", Preference.DISABLE_EPUB_DOWNLOAD.getBoolean());
        object.putBoolean("disableHtmlDownload", Preference.DISABLE_HTML_DOWNLOAD.getBoolean());
        object.putBoolean("disableWordDownload", Preference.DISABLE_WORD_DOWNLOAD.getBoolean());
        object.putBoolean("useArabicForFrontMatter", Preference.USE_ARABIC_FOR_FRONT_MATTER.getBoolean());
        object.putBoolean("startChapterInOdd", Preference.START_CHAPTER_IN_ODD.getBoolean());
        // When unfolding is on, the stored level is shown as a translated label. "CHAPTER_TITLE"
        // maps to "label.chapter", and any other value is lower-cased, so "SECTION" maps to
        // "label.section". A null level stays null. When unfolding is off, only unfoldToc=false is
        // sent and no level key is added.
        if (Preference.UNFOLD_TOC.getBoolean()) {
            String level = Preference.UNFOLD_TOC_LEVEL.getString();
            if (level != null) {
                if (level.equals("CHAPTER_TITLE")) {
                    level = I18n.translate("label.chapter");
                } else {
                    level = I18n.translate("label." + level.toLowerCase());
                }
            }
            object.putBoolean("unfoldToc", true);
            object.putString("unfoldTocLevel", level);
        } else {
            object.putBoolean("unfoldToc", false);
        }
        object.putBoolean("indentAfterHeading", Preference.INDENT_AFTER_HEADING.getBoolean());
        object.putBoolean("preventImageResize", Preference.PREVENT_IMAGE_RESIZE.getBoolean());
        object.putBoolean("preventImageFloatInPdf", Preference.PREVENT_IMAGE_FLOAT_IN_PDF.getBoolean());
        object.putBoolean("supportComment", Preference.SUPPORT_COMMENT.getBoolean());
        object.putBoolean("supportFeedback", Preference.SUPPORT_FEEDBACK.getBoolean());
        object.putBoolean("supportSharing", Preference.SUPPORT_SHARING.getBoolean());
        object.putBoolean("disableAccessOfCrawler", Preference.DISABLE_ACCESS_OF_CRAWLER.getBoolean());
        return new ViewResult("Preference", object);
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult update(String type) {
        JsonObject object = new JsonObject();
        object.putBoolean("supportBackup", AppUtils.hasBackupApp());
        object.putString("type", type);
        switch (type) {
            case "basics" -> {
                object.putString("title", Preference.TITLE.getString());
                object.putString("domainUrl", Preference.DOMAIN_URL.getString());
                // The raw preference value, so that saving the form round-trips exactly what is
                // stored.
                object.putString("welcomePage", Preference.WELCOME_PAGE.getString());
                object.putString("publishingLinkPrefix", Preference.PUBLISHING_LINK_PREFIX.getString());
                object.putString("exportFilenamePattern", Preference.EXPORT_FILENAME_PATTERN.getString());
            }
            case "option" -> {
                object.putBoolean("allowAccountSignup", Preference.ALLOW_ACCOUNT_SIGNUP.getBoolean());
                object.putBoolean("hideErrorStacktrace", Preference.HIDE_ERROR_STACKTRACE.getBoolean());
                object.putBoolean("useComplexPassword", Preference.USE_COMPLEX_PASSWORD.getBoolean());
                object.putBoolean("setAdminAsOwner", Preference.SET_ADMIN_AS_OWNER.getBoolean());
                object.putBoolean("setAdminAsProjectLeader", Preference.SET_ADMIN_AS_PROJECT_LEADER.getBoolean());
                object.putBoolean("sortProjectByName", Preference.SORT_PROJECT_BY_NAME.getBoolean());
                object.putBoolean("allowReviewerToAccessHiddenChapter", Preference.ALLOW_REVIEWER_TO_ACCESS_HIDDEN_CHAPTER.getBoolean());
                object.putBoolean("allowWriterToEditLibrary", Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean());
            }
            case "book" -> {
                object.putBoolean("isHalfTitlePageIncludedInTitleChapter", Preference.IS_HALF_TITLE_PAGE_INCLUDED_IN_TITLE_CHAPTER.getBoolean());
                object.putBoolean("isBlankPageIncludedInTitleChapter", Preference.IS_BLANK_PAGE_INCLUDED_IN_TITLE_CHAPTER.getBoolean());
                object.putBoolean("isTitlePageIncludedInTitleChapter", Preference.IS_TITLE_PAGE_INCLUDED_IN_TITLE_CHAPTER.getBoolean());
                object.putBoolean("disablePdfDownload", Preference.DISABLE_PDF_DOWNLOAD.getBoolean());
                object.putBoolean("disableEpubDownload", Preference.DISABLE_EPUB_DOWNLOAD.getBoolean());
                object.putBoolean("disableHtmlDownload", Preference.DISABLE_HTML_DOWNLOAD.getBoolean());
                object.putBoolean("disableWordDownload", Preference.DISABLE_WORD_DOWNLOAD.getBoolean());
                object.putBoolean("useArabicForFrontMatter", Preference.USE_ARABIC_FOR_FRONT_MATTER.getBoolean());
                object.putBoolean("startChapterInOdd", Preference.START_CHAPTER_IN_ODD.getBoolean());
                // The form uses one string for both the on/off flag and the level: the stored
                // level when unfolding is on, "NONE" when it is off. save decodes the same
                // encoding.
                if (Preference.UNFOLD_TOC.getBoolean()) {
                    String level = Preference.UNFOLD_TOC_LEVEL.getString();
                    object.putString("unfoldToc", level);
                } else {
                    object.putString("unfoldToc", "NONE");
                }
                object.putBoolean("indentAfterHeading", Preference.INDENT_AFTER_HEADING.getBoolean());
                object.putBoolean("preventImageResize", Preference.PREVENT_IMAGE_RESIZE.getBoolean());
                object.putBoolean("preventImageFloatInPdf", Preference.PREVENT_IMAGE_FLOAT_IN_PDF.getBoolean());
                object.putBoolean("supportComment", Preference.SUPPORT_COMMENT.getBoolean());
                object.putBoolean("supportFeedback", Preference.SUPPORT_FEEDBACK.getBoolean());
                object.putBoolean("supportSharing", Preference.SUPPORT_SHARING.getBoolean());
                object.putBoolean("disableAccessOfCrawler", Preference.DISABLE_ACCESS_OF_CRAWLER.getBoolean());
            }
        }
        return new ViewResult("PreferenceForm", object);
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void save(String type, JsonObject object) {
        switch (type) {
            case "basics" -> {
                Preference.TITLE.setString(object.getString("title"));
                // The domain URL goes through Preference.setDomainUrl rather than a plain
                // setString.
                Preference.setDomainUrl(object.getString("domainUrl"));
                // With a backup app present, only the title and domain URL of the basics group are
                // saved.
                if (!AppUtils.hasBackupApp()) {
                    String welcomePage = object.getString("welcomePage");
                    // A relative path gets a leading slash, so "books/list" is stored as
                    // "/books/list". The value is kept as posted if it is blank, already starts
                    // with "/", contains ";", or is an http or https URL.
                    if (StringUtils.isNotBlank(welcomePage) && !welcomePage.startsWith("/") && !welcomePage.contains(";") && !welcomePage.startsWith("http://") && !welcomePage.startsWith("https://")) {
                        welcomePage = "/" + welcomePage;
                    }
                    Preference.WELCOME_PAGE.setString(welcomePage);
                    Preference.PUBLISHING_LINK_PREFIX.setString(object.getString("publishingLinkPrefix"));
                    Preference.EXPORT_FILENAME_PATTERN.setString(object.getString("exportFilenamePattern"));
                }
            }
            case "option" -> {
                // These two options are saved in every setup. The rest of the group is written
                // only when no backup app is present.
                Preference.HIDE_ERROR_STACKTRACE.setBoolean(object.isTrue("hideErrorStacktrace"));
                Preference.USE_COMPLEX_PASSWORD.setBoolean(object.isTrue("useComplexPassword"));
                if (!AppUtils.hasBackupApp()) {
                    Preference.ALLOW_ACCOUNT_SIGNUP.setBoolean(object.isTrue("allowAccountSignup"));
                    Preference.SET_ADMIN_AS_OWNER.setBoolean(object.isTrue("setAdminAsOwner"));
                    Preference.SET_ADMIN_AS_PROJECT_LEADER.setBoolean(object.isTrue("setAdminAsProjectLeader"));
                    Preference.SORT_PROJECT_BY_NAME.setBoolean(object.isTrue("sortProjectByName"));
                    Preference.ALLOW_REVIEWER_TO_ACCESS_HIDDEN_CHAPTER.setBoolean(object.isTrue("allowReviewerToAccessHiddenChapter"));
                    Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.setBoolean(object.isTrue("allowWriterToEditLibrary"));
                }
            }
            case "book" -> {
                // With a backup app present, nothing in the book group is saved.
                if (!AppUtils.hasBackupApp()) {
                    Preference.IS_HALF_TITLE_PAGE_INCLUDED_IN_TITLE_CHAPTER.setBoolean(object.isTrue("isHalfTitlePageIncludedInTitleChapter"));
                    Preference.IS_BLANK_PAGE_INCLUDED_IN_TITLE_CHAPTER.setBoolean(object.isTrue("isBlankPageIncludedInTitleChapter"));
                    Preference.IS_TITLE_PAGE_INCLUDED_IN_TITLE_CHAPTER.setBoolean(object.isTrue("isTitlePageIncludedInTitleChapter"));
                    Preference.DISABLE_PDF_DOWNLOAD.setBoolean(object.isTrue("disablePdfDownload"));
                    Preference.DISABLE_EPUB_DOWNLOAD.setBoolean(object.isTrue("disableEpubDownload"));
                    Preference.DISABLE_HTML_DOWNLOAD.setBoolean(object.isTrue("disableHtmlDownload"));
                    Preference.DISABLE_WORD_DOWNLOAD.setBoolean(object.isTrue("disableWordDownload"));
                    Preference.USE_ARABIC_FOR_FRONT_MATTER.setBoolean(object.isTrue("useArabicForFrontMatter"));
                    Preference.START_CHAPTER_IN_ODD.setBoolean(object.isTrue("startChapterInOdd"));
                    String unfoldToc = object.getString("unfoldToc");
                    // "NONE" turns unfolding off and resets the level to "CHAPTER_TITLE", the
                    // value that load shows as the chapter label. Any other value, null included,
                    // turns unfolding on and stores it as the level, so "SECTION" gives UNFOLD_TOC
                    // true and level "SECTION".
                    if ("NONE".equals(unfoldToc)) {
                        Preference.UNFOLD_TOC.setBoolean(false);
                        Preference.UNFOLD_TOC_LEVEL.setString("CHAPTER_TITLE");
                    } else {
                        Preference.UNFOLD_TOC.setBoolean(true);
                        Preference.UNFOLD_TOC_LEVEL.setString(unfoldToc);
                    }
                    Preference.INDENT_AFTER_HEADING.setBoolean(object.isTrue("indentAfterHeading"));
                    Preference.PREVENT_IMAGE_RESIZE.setBoolean(object.isTrue("preventImageResize"));
                    Preference.PREVENT_IMAGE_FLOAT_IN_PDF.setBoolean(object.isTrue("preventImageFloatInPdf"));
                    Preference.SUPPORT_COMMENT.setBoolean(object.isTrue("supportComment"));
                    Preference.SUPPORT_FEEDBACK.setBoolean(object.isTrue("supportFeedback"));
                    Preference.SUPPORT_SHARING.setBoolean(object.isTrue("supportSharing"));
                    Preference.DISABLE_ACCESS_OF_CRAWLER.setBoolean(object.isTrue("disableAccessOfCrawler"));
                }
            }
        }
        // Runs after all writes and for every type. Other cluster nodes are told to reload
        // preferences, and cached responses built from the old values are dropped.
        ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
        ResponseCache.clear();
        // Logs the full posted object, including fields that were ignored because a backup app is
        // present.
        logger.info("general_preferences_updated_by_" + currentUser() + "_" + object.render());
    }
}
