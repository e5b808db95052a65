/*
 * Represents a document record of one of several types (book, article, blog, branch, template and
 * others) and the settings, relations and access rules built around it. Related records such as
 * themes, layouts, the library and chapters are read from string attributes when first asked for
 * and cached in fields. Chapter reordering writes R_SORT on each chapter and then clears the book
 * from the cache through BookUtils. save() creates the id and split key on first insert, or evicts
 * publishing pages and publishes a change event on update. Access checks choose role sets by
 * document type and pass them to AccessControlHelper, and toJson builds a different shape for each
 * JsonMode.
 */
package com.zensario.book.domain;

import com.zensario.api.domain.LabelManager;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.AccessorType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.GroupService;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.layout.PdfPageLayout;
import com.zensario.book.domain.navigation.BookChangeEvent;
import com.zensario.book.domain.navigation.BookStructureChangeEvent;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.book.page.WebPage;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.branch.domain.Branch;
import com.zensario.branch.domain.BranchService;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ChapterTables;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.annotation.OnInsert;
import com.zensario.model.annotation.OnSelect;
import com.zensario.project.Project;
import com.zensario.theme.ChapterNumberingRemover;
import com.zensario.theme.Theme;
import com.zensario.util.AppUtils;
import com.zensario.visual.domain.VisualPage;

import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

@OnInsert(handler = BookAfterCreate.class)
@OnSelect(handler = BookAfterUpdate.class)
public class Book extends Model {

    private static final long serialVersionUID = -2365862493017674148L;

    /**
     * Bucket key derived from the id by ChapterTables.hashBucket when the book is first saved, or
     * given to the int constructor.
     */
    @Getter
    @Setter
    private int splitKey;

    /**
     * Stored title, which may contain literal backslash-n sequences; getTitle turns them into
     * spaces while getPlainTitle returns them untouched.
     */
    @Setter private String title;

    @Getter @Setter private String subtitle;

    @Getter @Setter private String edition;

    /**
     * Filled lazily by getAuthor from the request user, so after the first read it holds that
     * user's display name even though no setter was called.
     */
    @Setter private String author;

    @Getter @Setter private String subject;

    @Getter @Setter private String keywords;

    @Getter @Setter private String parameters;

    /**
     * The setter may store null; getType turns null back into BOOK, but canAccess, isOwner and
     * isCollaborator read the field directly, so a null type there is simply not TEMPLATE.
     */
    @Setter private DocumentType type = DocumentType.BOOK;

    /**
     * Resolved lazily by getLocale; a value set through the setter skips that method's English
     * normalisation.
     */
    @Setter
    private Locale locale;

    /**
     * Single cache shared by getWebViewerLayout and resolveWebViewerLayout, so whichever runs
     * first decides the layout the other later returns.
     */
    @Setter
    private WebViewerLayout style;

    /**
     * Cache for getPageLayout; when the lookup finds nothing it stays null and the query runs
     * again on the next call.
     */
    @Setter
    private PdfPageLayout pageLayout;

    /**
     * Loaded once by getChapters and kept until replaced through the setter; the reorder methods
     * write to the Chapter rows, not to this list.
     */
    @Setter
    private List<Chapter> chapters;

    /** Time of the publishing this book was filled from; null for the live book. */
    @Setter
    private transient Timestamp timeTag;

    /**
     * Per-format theme caches filled by the matching getters; a null result leaves the cache empty
     * so the lookup repeats on the next call.
     */
    private Theme webThemeObj;
    private Theme pdfThemeObj;
    private Theme htmlThemeObj;
    private Theme epubThemeObj;
    private Theme wordThemeObj;

    /**
     * Cache for getLibrary; stays null when R_LIBRARY_ID is blank or unknown.
     */
    private Library bookLibrary;

    public Book() {}

    /**
     * Sets only the split key; the id stays unset until save assigns one.
     */
    public Book(int key) {
        setSplitKey(key);
    }

    /**
     * Pattern.quote makes the pattern match the two characters backslash and n, not a newline; a
     * stored "Part A\nGuide" with that literal sequence comes back as "Part A Guide".
     */
    public String getTitle() {
        String t = title;
        if (t != null) {
            t = t.replaceAll(Pattern.quote("\\n"), " ");
        }
        return t;
    }

    /**
     * Uses the display title from getTitle rather than the raw field, so any backslash-n sequences
     * are already spaces before the modes are applied.
     */
    public final String formatTitle(TextMode... modes) {
        return TextMode.apply(getTitle(), modes);
    }

    /**
     * Returns the stored field exactly, backslash-n sequences included.
     */
    public String getPlainTitle() {
        return title;
    }

    public final String formatSubtitle(TextMode mode) {
        return mode.get(subtitle);
    }

    public final String formatEdition(TextMode mode) {
        return mode.get(edition);
    }

    /**
     * With no stored author and no request user this returns null and leaves the field empty, so
     * the next call tries the request user again.
     */
    public String getAuthor() {
        if (author == null) {
            User user = RequestContext.getUser();
            if (user != null) {
                author = user.getDisplayName(TextMode.HTML);
            }
        }
        return author;
    }

    public final String formatAuthor(TextMode mode) {
        return mode.get(getAuthor());
    }

    /**
     * Restores the BOOK default when the field was set to null, so every is* check below has a
     * non-null type to compare.
     */
    public DocumentType getType() {
        if (type == null) {
            type = DocumentType.BOOK;
        }
        return type;
    }

    public boolean isBook() {
        return getType() == DocumentType.BOOK;
    }

    public boolean isBranch() {
        return getType() == DocumentType.BRANCH;
    }

    public boolean isArticle() {
        return getType() == DocumentType.ARTICLE;
    }

    public boolean isVisual() {
        return getType() == DocumentType.VISUAL;
    }

    public boolean isStatic() {
        return getType() == DocumentType.STATIC;
    }

    public boolean isBlog() {
        return getType() == DocumentType.BLOG;
    }

    public boolean isVideo() { return getType() == DocumentType.VIDEO; }

    public boolean isMandalart() {
        return getType() == DocumentType.MANDALART;
    }

    /**
     * Prefers the request user's locale, then the request locale; any English result is widened to
     * en_US, e.g. a user locale of en_GB is stored as en_US. If both sources are null the field
     * stays null and the lookup repeats next call.
     */
    public Locale getLocale() {
        if (locale == null) {
            User user = RequestContext.getUser();
            if (user != null) {
                locale = user.getLocale();
            } else {
                locale = RequestContext.getLocale();
            }
            if (locale != null && locale.getLanguage().equals("en")) {
                locale = new Locale("en", "US");
            }
        }
        return locale;
    }

    /**
     * Reads R_LIBRARY_ID and queries Library only when it is not blank.
     */
    public Library getLibrary() {
        if (bookLibrary == null) {
            String libId = getStringAttribute("R_LIBRARY_ID");
            if (StringUtils.isNotBlank(libId)) {
                bookLibrary = Library.findById(libId);
            }
        }
        return bookLibrary;
    }

    /**
     * Falls back to a new empty Theme when none is stored, and for articles and blogs passes the
     * theme through ChapterNumberingRemover before caching it.
     */
    public Theme getWebTheme() {
        if (webThemeObj != null) {
            return webThemeObj;
        }
        webThemeObj = ModelQueries.findById(Theme.class, getStringAttribute("R_WEB_THEME_ID"));
        if (webThemeObj == null) {
            webThemeObj = new Theme();
        }
        webThemeObj = (isArticle() || isBlog())
                ? new ChapterNumberingRemover().removeChapterNumbering(webThemeObj)
                : webThemeObj;
        return webThemeObj;
    }

    /**
     * No default Theme is created here, unlike getWebTheme; only articles go through the numbering
     * remover.
     */
    public Theme getPdfTheme() {
        if (pdfThemeObj != null) {
            return pdfThemeObj;
        }
        pdfThemeObj = ModelQueries.findById(Theme.class, getStringAttribute("R_PDF_THEME_ID"));
        pdfThemeObj = isArticle() ? new ChapterNumberingRemover().removeChapterNumbering(pdfThemeObj) : pdfThemeObj;
        return pdfThemeObj;
    }

    /**
     * Same lookup pattern as getPdfTheme, keyed by R_EPUB_THEME_ID.
     */
    public Theme getEpubTheme() {
        if (epubThemeObj != null) {
            return epubThemeObj;
        }
        epubThemeObj = ModelQueries.findById(Theme.class, getStringAttribute("R_EPUB_THEME_ID"));
        epubThemeObj = isArticle() ? new ChapterNumberingRemover().removeChapterNumbering(epubThemeObj) : epubThemeObj;
        return epubThemeObj;
    }

    /**
     * Without its own stored theme the Word output uses the PDF theme, and calling getPdfTheme
     * also fills that cache.
     */
    public Theme getWordTheme() {
        if (wordThemeObj != null) {
            return wordThemeObj;
        }
        wordThemeObj = ModelQueries.findById(Theme.class, getStringAttribute("R_WORD_THEME_ID"));
        if (wordThemeObj == null) {
            wordThemeObj = getPdfTheme();
        }
        wordThemeObj = isArticle() ? new ChapterNumberingRemover().removeChapterNumbering(wordThemeObj) : wordThemeObj;
        return wordThemeObj;
    }

    /**
     * Without its own stored theme the HTML output uses getWebTheme, which supplies an empty Theme
     * when none is stored; the remover step here applies to articles only.
     */
    public Theme getHtmlTheme() {
        if (htmlThemeObj != null) {
            return htmlThemeObj;
        }
        htmlThemeObj = ModelQueries.findById(Theme.class, getStringAttribute("R_HTML_THEME_ID"));
        if (htmlThemeObj == null) {
            htmlThemeObj = getWebTheme();
        }
        htmlThemeObj = isArticle() ? new ChapterNumberingRemover().removeChapterNumbering(htmlThemeObj) : htmlThemeObj;
        return htmlThemeObj;
    }

    /**
     * This lookup is not cached, so each call queries again. A missing layout yields a new default
     * with the alignment defaults set as its JSON.
     */
    public WebViewerLayout getHtmlViewerLayout() {
        WebViewerLayout obj = ModelQueries.findById(
                WebViewerLayout.class,
                getStringAttribute("R_HTML_VIEWER_LAYOUT_ID"));
        if (obj == null) {
            obj = new WebViewerLayout();
            obj.applyAlignmentDefaults();
        }
        return obj;
    }

    /**
     * loadContent runs only on a fresh lookup; a layout put in through the setter is returned as
     * it was given.
     */
    public PdfPageLayout getPageLayout() {
        if (pageLayout == null) {
            pageLayout = ModelQueries.findById(
                    PdfPageLayout.class,
                    getStringAttribute("R_PDF_PAGE_LAYOUT_ID"));
            if (pageLayout != null) {
                pageLayout.loadContent();
            }
        }
        return pageLayout;
    }

    /**
     * The second null check is separate so the default layout covers both a blank attribute and an
     * id the lookup cannot find; that default is cached in style.
     */
    public WebViewerLayout getWebViewerLayout() {
        if (style == null) {
            style = ModelQueries.findById(WebViewerLayout.class, getStringAttribute("R_WEB_VIEWER_LAYOUT_ID"));
        }
        if (style == null) {
            style = new WebViewerLayout();
            style.applyAlignmentDefaults();
        }
        return style;
    }

    /**
     * The library's layout wins only while nothing is cached; once style is set, by this method or
     * by getWebViewerLayout, the library argument has no effect. With a null library or one
     * without a layout it falls back to the book's own layout or the default.
     */
    public final WebViewerLayout resolveWebViewerLayout(Library library) {
        if (style == null) {
            if (library != null) {
                style = library.getWebViewerLayout();
            }
            if (style == null) {
                style = getWebViewerLayout();
            }
        }
        return style;
    }

    /**
     * A blank R_CSS_ID returns null without a query.
     */
    public WebPage getCss() {
        String id = getStringAttribute("R_CSS_ID");
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return WebPage.findById(id);
    }

    /**
     * Blank gives LIST; any other value must match an enum constant name exactly, since valueOf
     * throws IllegalArgumentException otherwise.
     */
    public WebViewerMainType getWebViewerMainType() {
        String id = getStringAttribute("R_WEB_VIEWER_MAIN_TYPE");
        if (StringUtils.isBlank(id)) {
            return WebViewerMainType.LIST;
        }
        return WebViewerMainType.valueOf(id);
    }

    public WebPage getWebViewerMainPage() {
        String id = getStringAttribute("R_WEB_VIEWER_MAIN_PAGE_ID");
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return WebPage.findById(id);
    }

    /**
     * Loads every chapter whose R_BOOK_ID is this book's id on first call and keeps the list for
     * later calls.
     */
    public List<Chapter> getChapters() {
        if (chapters == null) {
            chapters = ModelQueries.findAll(Chapter.class, c -> c.addEqual("R_BOOK_ID", getId()));
        }
        return chapters;
    }

    /**
     * Each position i gives R_SORT i + 1, counting ids that resolve to no chapter, so unknown ids
     * leave gaps: for [a, x, b] with x unknown, a gets 1 and b gets 3. Every found chapter is
     * saved, changed or not, and the book cache is cleared at the end.
     */
    public final void setChapterOrder(String ... orderedIds) {
        Book book = this;
        int sort = 1;
        for (int i = 0; i < orderedIds.length; i++) {
            Chapter chapter = Chapter.findById(orderedIds[i]);
            if (chapter != null) {
                int oldSort = chapter.getIntAttribute("R_SORT");
                if (oldSort == 0 || oldSort != i + 1) {
                    chapter.setAttribute("R_SORT", i + 1);
                    chapter.save();
                }
                chapter.save();
            }
        }
        BookUtils.invalidateBook(book.getId());
    }

    /**
     * Stores the order of the book's visual pages: each page gets R_SORT = its position + 1.
     * Unknown ids keep their slot.
     */
    public final void setVisualPageIds(String... pageIds) {
        for (int i = 0; i < pageIds.length; i++) {
            VisualPage page = ModelQueries.findById(VisualPage.class, pageIds[i]);
            if (page != null && page.getIntAttribute("R_SORT") != i + 1) {
                page.setAttribute("R_SORT", i + 1);
                page.save();
            }
        }
    }

    /**
     * Numbers start at sort, raised to 1 when zero or negative, and advance only for ids that
     * resolve to a chapter: with sort 5 and ids [a, x, b] where x is unknown, a gets 5 and b gets
     * 6. AtomicInteger gives the lambda a mutable counter it can capture.
     */
    public final void setChapterOrderFrom(int sort, JsonArray chapterIds) {
        if (sort <= 0) {
            sort = 1;
        }
        final AtomicInteger counter = new AtomicInteger(sort);
        chapterIds.forEachString(id -> {
            Chapter chapter = Chapter.findById(id);
            if (chapter != null) {
                int oldSort = chapter.getIntAttribute("R_SORT");
                int newSort = counter.getAndIncrement();
                if (oldSort != newSort) {
                    chapter.setAttribute("R_SORT", newSort);
                    chapter.save();
                }
                chapter.save();
            }
        });
        BookUtils.invalidateBook(getId());
    }

    /**
     * Renumbers by list position from 1 and saves only the chapters whose R_SORT differs; e.g.
     * stored sorts [1, 3, 4] become [1, 2, 3] with the last two saved. The structure change event
     * is published before the book cache is cleared.
     */
    public final void updateChapterOrder(List<Chapter> orderedChapters) {
        int idx = 0;
        for (Chapter chapter : orderedChapters) {
            int sort = chapter.getIntAttribute("R_SORT");
            // Pre-increment makes idx the 1-based position of the current chapter before the
            // comparison.
            if (sort != ++idx) {
                chapter.setAttribute("R_SORT", idx);
                chapter.saveWithAliasUpdate(false);
            }
        }
        NavigatorCache.INSTANCE.publish(new BookStructureChangeEvent(this));
        BookUtils.invalidateBook(getId());
    }

    /**
     * An article keeps its single chapter in step with the book: title, subtitle and author are
     * copied and the type is forced to CHAPTER. getAuthor may fill the book's author from the
     * request user as a side effect.
     */
    public final void addChapter(Chapter chapter) {
        if (isArticle()) {
            chapter.setTitle(getTitle());
            chapter.setSubtitle(getSubtitle());
            chapter.setAuthor(getAuthor());
            chapter.setType(ChapterType.CHAPTER);
        }
        chapter.setAttribute("R_BOOK_ID", getId());
        chapter.saveWithAliasUpdate(false);
    }

    /**
     * A null chapter is tolerated; the book cache is cleared in either case.
     */
    public final void removeChapter(Chapter chapter) {
        if (chapter != null) {
            chapter.delete();
        }
        BookUtils.invalidateBook(getId());
    }

    @Override
    public boolean save() {
        // An existing row is updated in place: cached publishing pages are evicted first and a BookChangeEvent
        // is published after the write, so navigator listeners see the saved state.
        if (isPersistent()) {
            BookUtils.removePublishings(this);
            boolean res = super.save();
            NavigatorCache.INSTANCE.publish(new BookChangeEvent(this));
            return res;
        } else {
            // A new record gets a random hex id, and the split key is computed from that id before
            // the insert so both are stored together.
            String id = AppUtils.generateRandomHex();
            setId(id);
            int key = ChapterTables.hashBucket(id);
            setSplitKey(key);
            // The insert path returns true on its own and publishes no BookChangeEvent, unlike the
            // update path.
            super.insert();
            return true;
        }
    }

    /**
     * Templates check project roles; branches accept owners and collaborators only; every other
     * type also admits reviewers.
     */
    public final boolean canAccess(User user) {
        if (type == DocumentType.TEMPLATE) {
            return AccessControlHelper.hasAccess(
                    this,
                    user,
                    AccessControlType.PROJECT_LEADER,
                    AccessControlType.PROJECT_MEMBER);
        } else if (isBranch()) {
            return AccessControlHelper.hasAccess(
                    this,
                    user,
                    AccessControlType.BOOK_OWNER,
                    AccessControlType.BOOK_COLLABORATOR);
        } else {
            return AccessControlHelper.hasAccess(
                    this,
                    user,
                    AccessControlType.BOOK_OWNER,
                    AccessControlType.BOOK_COLLABORATOR,
                    AccessControlType.BOOK_REVIEWER);
        }
    }

    /**
     * Branch ownership comes from the Branch record found by this book's id, not from access
     * control entries on the book.
     */
    public final boolean isOwner(User user) {
        if (type == DocumentType.TEMPLATE) {
            return AccessControlHelper.hasAccess(
                    this, user, AccessControlType.PROJECT_LEADER);
        } else if (isBranch()) {
            Branch branch = BranchService.findBranch(getId());
            if (branch != null && branch.isOwner(user)) {
                return true;
            }
            return false;
        } else {
            return AccessControlHelper.hasAccess(
                    this, user, AccessControlType.BOOK_OWNER);
        }
    }

    /**
     * Non-template types, branches included, check BOOK_COLLABORATOR.
     */
    public final boolean isCollaborator(User user) {
        if (type == DocumentType.TEMPLATE) {
            return AccessControlHelper.hasAccess(
                    this, user, AccessControlType.PROJECT_MEMBER);
        } else {
            return AccessControlHelper.hasAccess(
                    this, user, AccessControlType.BOOK_COLLABORATOR);
        }
    }

    /**
     * Branches have no reviewers; every other type, templates included, checks BOOK_REVIEWER.
     */
    public final boolean isReviewer(User user) {
        if (isBranch()) {
            return false; // No reviewer for branch.
        }
        return AccessControlHelper.hasAccess(
                this, user, AccessControlType.BOOK_REVIEWER);
    }

    /**
     * Reviewers are excluded: only owners and collaborators, in the sense of the type-specific
     * checks above, may edit.
     */
    public final boolean canEdit(User user) {
        return isOwner(user) || isCollaborator(user);
    }

    /**
     * These flags read config keys with a default of false, so a book with no stored config allows
     * every download.
     */
    public final boolean isPdfDownloadDisabled() {
        return getConfigBoolean("disable_pdf_download", false);
    }

    public final boolean isEpubDownloadDisabled() {
        return getConfigBoolean("disable_epub_download", false);
    }

    public final boolean isHtmlDownloadDisabled() {
        return getConfigBoolean("disable_html_download", false);
    }

    public final boolean isWordDownloadDisabled() {
        return getConfigBoolean("disable_word_download", false);
    }

    public final boolean isArabicFrontMatter() {
        return getConfigBoolean("use_arabic_for_front_matter", false);
    }

    public final boolean isIndentAfterHeading() {
        return getConfigBoolean("indent_after_heading", false);
    }

    /**
     * A blank or missing level is reported as the string "NONE" rather than null; the two TOC
     * level getters below follow the same rule.
     */
    public final String getHideTocLevel() {
        String levels = getConfigString("hide_toc_level", null);
        return StringUtils.isBlank(levels) ? "NONE" : levels;
    }

    public final String getTocOfMainLevel() {
        String levels = getConfigString("toc_of_main_level", null);
        return StringUtils.isBlank(levels) ? "NONE" : levels;
    }

    public String getUnfoldTocLevel() {
        String levels = getConfigString("unfold_toc_level", null);
        return StringUtils.isBlank(levels) ? "NONE" : levels;
    }

    public final boolean isPreventImageResize() {
        return getConfigBoolean("prevent_image_resize", false);
    }

    public final boolean isPreventImageFloatInPdf() {
        return getConfigBoolean("prevent_image_float_in_pdf", false);
    }

    /**
     * Stored as a disable flag and inverted here, so a missing key means suggestions are enabled.
     */
    public final boolean isSearchSuggestionsEnabled() {
        return !getConfigBoolean("disable_search_suggestions", false);
    }

    public final boolean isSupportComment() {
        return getConfigBoolean("support_comment", false);
    }

    public final boolean isDisableAccessOfCrawler() {
        return getConfigBoolean("disable_access_of_crawler", false);
    }

    public final boolean isPreserveUuid() {
        return getConfigBoolean("preserve_uuid", false);
    }

    public final boolean isContinuousPageNumbers() {
        return getConfigBoolean("continuous_page_numbers", false);
    }

    /**
     * True for a book filled from a time-tag publishing, whose element ids and aliases are kept as
     * they are.
     */
    public final boolean isPublished() {
        return timeTag != null;
    }

    /**
     * Copies the listed fields and each entry of getAttributes into a new Book with the given
     * title; the chapter list, theme and layout caches, library, parameters, split key and time
     * tag are not copied.
     */
    final Book copyWithTitle(String title) {
        Book other = new Book();
        other.title = title;
        other.subtitle = subtitle;
        other.edition = edition;
        other.author = author;
        other.subject = subject;
        other.keywords = keywords;
        other.type = type;
        other.locale = locale;
        for (Map.Entry<String, Object> entry : getAttributes().entrySet()) {
            other.setAttribute(entry.getKey(), entry.getValue());
        }
        return other;
    }

    /**
     * Blank R_PROJECT_ID returns null without a query.
     */
    public Project getProject() {
        String projectId = getStringAttribute("R_PROJECT_ID");
        if (StringUtils.isBlank(projectId)) {
            return null;
        }
        return ModelQueries.findById(Project.class, projectId);
    }

    public String getEpubCoverImage() {
        return getConfigString("epub_cover_image", null);
    }

    /**
     * Common fields come first for every mode; the API, PAGE, VIEW and SIMPLE branches then put a
     * formatted title under the same "title" key, while FORM leaves the getTitle value.
     */
    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject json = new JsonObject();
        json.putString("id", getId());
        json.putEnum("type", getType());
        json.putString("typeLabel", getType().getLabel());
        json.putString("title", getTitle());
        if (isBranch()) {
            json.putString("sourceBookId", getStringAttribute("R_BOOK_ID"));
        }
        json.putLong("createTime", getCreateTimeInMillis());
        json.putLong("updateTime", getUpdateTimeInMillis());
        if (mode == JsonMode.API || mode == JsonMode.API_LIST) {
            json.putString("title", formatTitle(TextMode.PLAIN_TITLE));
            // With a primary publishing the url is its link; without one it is the document view
            // path built from this book's id.
            Publishing publishing = PublishingLookup.findPrimaryByBookId(getId());
            if (publishing != null) {
                json.putBoolean("published", true);
                json.putString("url", AppUtils.toAbsoluteUrl(publishing.getLink()));
            } else {
                json.putBoolean("published", false);
                json.putString(
                        "url",
                        AppUtils.toAbsoluteUrl("/r/document/view/" + getId()));
            }
            JsonObject ac = new JsonObject();
            json.putValue("accessControl", ac);
            // Access control rows whose subject is this book are sorted into owners, collaborators
            // and reviewers. Each accessor is tried as a group id, then as a user id, then as an
            // AccessorType keyword; the first match decides the entry's type.
            List<AccessControl> accessControls = ModelQueries.findAll(
                    AccessControl.class,
                    a -> a.addEqual("R_SUBJECT", getId()));
            for (AccessControl ctl : accessControls) {
                String arrName = null;
                AccessControlType type = ctl.getType();
                if (type == AccessControlType.BOOK_OWNER) {
                    arrName = "owners";
                } else if (type == AccessControlType.BOOK_COLLABORATOR) {
                    arrName = "collaborators";
                } else if (type == AccessControlType.BOOK_REVIEWER) {
                    arrName = "reviewers";
                }
                String accessor = ctl.getAccessor();
                Group group = GroupService.findGroupById(accessor);
                if (group != null) {
                    ac.getOrCreateArray(arrName).addObject(o -> {
                        o.putString("type", "group");
                        o.putString("id", group.getGroupid());
                    });
                    continue;
                }
                User user = ModelQueries.findById(User.class, accessor);
                if (user != null) {
                    ac.getOrCreateArray(arrName).addObject(o -> {
                        o.putString("type", "user");
                        o.putString("id", user.getUserid());
                    });
                    continue;
                }
                // valueOf serves only as a membership test; its return value is discarded.
                try {
                    AccessorType.valueOf(accessor);
                    ac.getOrCreateArray(arrName).addObject(o -> {
                        o.putString("type", "keyword");
                        o.putString("id", accessor);
                    });
                } catch (Exception e) {
                    // Not a known accessor keyword; skipped
                }
            }
            // Builds a two-level chapter tree. A part opens a level and later ordinary chapters
            // nest under it; an always-top or back-matter chapter closes the level and goes to the
            // top, except that an appendix chapter inside an appendix part nests. E.g. [Part1,
            // Ch1, Ch2, Back] gives Part1 containing Ch1 and Ch2, then Back at the top.
            if (mode == JsonMode.API) {
                json.putArray("chapters", chapters -> {
                    JsonObject lastLevelChapter = null;
                    boolean appendixPart = false;
                    // Chapters come from a BookHolder built for web export with the primary
                    // publishing found above, which may be null.
                    BookHolder holder = new BookHolder(this, publishing, ExportType.WEB);
                    for (Chapter chapter : holder.getChapters()) {
                        ChapterType chapterType = chapter.getType();
                        // Chapter types without web support, glossaries and abbreviation lists are
                        // left out of the tree.
                        if (!chapterType.supportWeb()
                                || chapterType == ChapterType.GLOSSARY
                                || chapterType == ChapterType.ABBREVIATION) {
                            // Skip
                            continue;
                        }
                        if (chapter.isAlwaysTop()) {
                            lastLevelChapter = null;
                        } else if (chapter.isPart()) {
                            lastLevelChapter = chapter.toJsonWith(mode, publishing);
                            chapters.addValue(lastLevelChapter);
                            appendixPart = chapter.isAppendixPart();
                            continue;
                        } else if (lastLevelChapter != null) {
                            if (chapter.isAppendix() && appendixPart) {
                                JsonObject child = chapter.toJsonWith(mode, publishing);
                                lastLevelChapter.getOrCreateArray("chapters")
                                        .addValue(child);
                                lastLevelChapter.getOrCreateArray("chapaters")
                                        .addValue(child);
                                continue;
                            } else if (chapter.isBackMatter()) {
                                lastLevelChapter = null;
                            } else {
                                JsonObject child = chapter.toJsonWith(mode, publishing);
                                lastLevelChapter.getOrCreateArray("chapters")
                                        .addValue(child);
                                lastLevelChapter.getOrCreateArray("chapaters")
                                        .addValue(child);
                                continue;
                            }
                        }
                        chapters.addValue(chapter.toJsonWith(mode, publishing));
                    }
                });
            }
        } else if (mode == JsonMode.PAGE) {
            json.putString("title", formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
            json.putString("subtitle", getSubtitle());
            json.putString("edition", getEdition());
            json.putString("author", getAuthor());
            json.putString("locale", AppUtils.getLocaleDisplayName(locale));
            json.putString("projectId", getStringAttribute("R_PROJECT_ID"));
            LabelManager.putLabels(json, this, false);
        } else if (mode == JsonMode.VIEW) {
            Publishing publishing = PublishingLookup.findPrimaryByBookId(getId());
            if (publishing != null) {
                json.putValue("publishing", publishing.toJson(JsonMode.VIEW));
            }
            Project project = getProject();
            if (project != null) {
                json.putValue("project", project.toJson(JsonMode.SIMPLE));
            }
            if (!isVisual()) {
                Library library = getLibrary();
                if (library != null) {
                    json.putValue("library", library.toJsonForExport((ExportType) null, JsonMode.SIMPLE));
                }
            }
            if (isBook()) {
                WebViewerMainType mainType = getWebViewerMainType();
                if (mainType != null) {
                    json.putString("mainType", mainType.getI18n());
                }
                WebPage mainPage = getWebViewerMainPage();
                if (mainPage != null) {
                    json.putValue("mainPage", mainPage.toJson(JsonMode.SIMPLE));
                }
                User user = RequestContext.getUser();
                json.putValue("chapters", new ChapterJsonBuilder().buildChapterList(this, user));
            }
            if (isBook() || isArticle() || isBlog()) {
                Theme theme = getWebTheme();
                if (theme != null) {
                    json.putValue("webTheme", theme.toJson(JsonMode.SIMPLE));
                }
                if (!isBlog()) {
                    WebViewerLayout layout = getWebViewerLayout();
                    if (theme != null) {
                        json.putValue("webLayout", layout.toJson(JsonMode.SIMPLE));
                    }
                }
            }
            if (!(isStatic() || isVisual())) {
                WebPage css = getCss();
                if (css != null) {
                    json.putValue("css", css.toJson(JsonMode.SIMPLE));
                }
            }
            // Tags list every publishing of a book or article, not only the primary one.
            if (isBook() || isArticle()) {
                json.putArray("tags", tags -> {
                    List<Publishing> publishings = PublishingLookup.findAllByBook(this);
                    publishings.forEach(pub -> {
                        tags.addValue(pub.toJson(JsonMode.LIST));
                    });
                });
            }
            LabelManager.putLabelsForId(json, getId(), false);
            // In service mode the access summary is included only for admin users; outside service
            // mode it is always included.
            if (!AppUtils.isServiceMode() || RequestContext.requireUser().isAdmin()) {
                json.putValue("ac", AccessControlHelper.accessSummary(this));
            }
            json.putArray("notices", notices -> {
                ModelQueries.forEach(
                        Notice.class,
                        n -> n.addEqual("R_SUBJECT", getId()),
                        n -> {
                            notices.addValue(n.toJson(JsonMode.VIEW));
                        });
            });
            json.putString("title", formatTitle(TextMode.HTML_MD));
            json.putString("subtitle", formatSubtitle(TextMode.HTML_MD));
            json.putString("edition", formatEdition(TextMode.HTML_MD));
            json.putString("author", formatAuthor(TextMode.HTML_MD));
            json.putString("locale", AppUtils.getLocaleDisplayName(locale));
            json.putString("subject", getSubject());
            json.putString("keywords", getKeywords());
            json.putString("logo", getConfigString("logo", null));
        } else if (mode == JsonMode.FORM) {
            json.putString("subtitle", getSubtitle());
            json.putString("edition", getEdition());
            json.putString("author", author);
            json.putString("subject", getSubject());
            json.putString("keywords", getKeywords());
            json.putLocale("locale", locale);
            json.putString("project", getStringAttribute("R_PROJECT_ID"));
            json.putString("library", getStringAttribute("R_LIBRARY_ID"));
            json.putString("theme", getStringAttribute("R_WEB_THEME_ID"));
            json.putString("layout", getStringAttribute("R_WEB_VIEWER_LAYOUT_ID"));
            json.putString("mainType", getStringAttribute("R_WEB_VIEWER_MAIN_TYPE"));
            json.putString("mainPage", getStringAttribute("R_WEB_VIEWER_MAIN_PAGE_ID"));
            json.putString("footerPage", getStringAttribute("R_FOOTER_PAGE_ID"));
            json.putString("css", getStringAttribute("R_CSS_ID"));
            json.putString("themeColor", getConfigString("theme_color", null));
            json.putString("accentColor", getConfigString("accent_color", null));
            json.putString("themeImage", getConfigString("theme_image", null));
            json.putString("icon", getConfigString("icon", null));
            json.putBoolean("disablePdfDownload", isPdfDownloadDisabled());
            json.putBoolean("disableEpubDownload", isEpubDownloadDisabled());
            json.putBoolean("disableHtmlDownload", isHtmlDownloadDisabled());
            json.putBoolean("disableWordDownload", isWordDownloadDisabled());
            json.putBoolean("useArabicForFrontMatter", isArabicFrontMatter());
            json.putBoolean("startChapterInOdd", getConfigBoolean("start_chapter_in_odd", true));
            json.putString("hideTocLevel", getHideTocLevel());
            json.putString("unfoldTocLevel", getUnfoldTocLevel());
            json.putString("tocOfMainLevel", getTocOfMainLevel());
            json.putBoolean("indentAfterHeading", isIndentAfterHeading());
            json.putBoolean("preventImageResize", isPreventImageResize());
            json.putBoolean("preventImageFloatInPdf", isPreventImageFloatInPdf());
            json.putBoolean("supportSearchSuggestions", isSearchSuggestionsEnabled());
            json.putBoolean("supportComment", isSupportComment());
            json.putBoolean("supportFeedback", getConfigBoolean("support_feedback", true));
            json.putBoolean("supportSharing", getConfigBoolean("support_sharing", true));
            json.putBoolean("disableAccessOfCrawler", isDisableAccessOfCrawler());
            json.putBoolean("preserveUuid", isPreserveUuid());
            json.putString("parameters", getParameters());
        } else if (mode == JsonMode.SIMPLE) {
            json.putString("title", formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
            json.putLocale("locale", locale);
        }
        return json;
    }

    /**
     * Joins id and display title with a slash, e.g. an id abc123 and title "Guide" give
     * "abc123/Guide".
     */
    @Override
    public String toString() {
        return String.format("%s/%s", getId(), getTitle());
    }
}
