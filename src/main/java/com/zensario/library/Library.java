/*
 * Represents a persisted library of documents, links and menus, and derives its navigation,
 * searchable documents, links, access rules and JSON forms. Items come from a tree built once on
 * first use. That tree fills both a flat list and a top-level menu list, and most other methods
 * read from them. Publishing and the document list are also looked up once and kept on the
 * instance. Two factories build libraries that are never inserted: an advanced-search library over
 * the user's books and a shell for a web page. These set their item lists in advance, so the tree
 * is never built for them.
 */
package com.zensario.library;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.DocumentTarget;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.PublishingType;
import com.zensario.book.page.WebPage;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.color.ColorRegistry;
import com.zensario.color.ColorScheme;
import com.zensario.color.ColorType;
import com.zensario.css.tailwindcss.CssGenerator;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Condition;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ConditionGroup;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeMode;
import com.zensario.theme.ThemeType;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Library extends Model {

    private static final long serialVersionUID = -802727961187498905L;

    /**
     * Id given to the in-memory advanced-search library; isAll compares against it.
     */
    public static final String ALL = "all";

    private String name;

    private String description;

    private Locale locale;

    /**
     * Every item of the tree in flat order. It stays null until getAllItems builds it, and the
     * factories set it directly.
     */
    private List<LibraryItem> allItems;

    /**
     * Only the top-level menu entries of the tree. It is filled together with allItems, which is
     * why getItems calls getAllItems first.
     */
    private List<LibraryItem> items;

    /**
     * Holds Publishing.NONE once a lookup found nothing, so getPublishing does not query again;
     * callers outside the class see null instead.
     */
    private Publishing publishing;

    /**
     * Cache for getDocuments, filled on the first call and returned unchanged afterwards.
     */
    private List<BookHolder> documents;

    public static Library findById(String id) {
        return ModelQueries.findById(Library.class, id);
    }

    /**
     * Refreshing relinks item documents through refreshItems and runs only when a library was
     * found.
     */
    public static Library findByIdAndRefresh(String id, boolean refresh) {
        Library library = findById(id);
        if (refresh && library != null) {
            library.refreshItems();
        }

        return library;
    }

    /**
     * Resolution order: the library set on the book, then the given id if it is not blank, then
     * the library of the most recently updated item pointing at the book. It returns null when
     * none of these yields one.
     */
    public static Library findByBook(Book book, String libraryId) {
        Library library = book.getLibrary();
        if (library != null) {
            return library;
        }

        if (StringUtils.isNotBlank(libraryId)) {
            library = findById(libraryId);
        }

        if (library != null) {
            return library;
        }

        LibraryItem libraryItem = ModelQueries.findOne(LibraryItem.class,
            condition -> {
                condition.addEqual("R_BOOK_ID", book.getId());
            },
            OrderBy.desc("R_UPDATE_TIME"));

        if (libraryItem == null) {
            return null;
        }

        return libraryItem.getLibrary();
    }

    public static Library findByBookAndRefresh(Book book, boolean refresh, String libraryId) {
        Library library = findByBook(book, libraryId);
        if (library != null) {
            library.refreshItems();
        }

        return library;
    }

    /**
     * Returns false for an anonymous request, because the user is null.
     */
    public static boolean hasWriterOrReaderRole() {
        User user = RequestContext.getUser();
        if (user != null && (user.hasRole(Role.WRITER) || user.hasRole(Role.READER))) {
            return true;
        }

        return false;
    }

    /**
     * Builds an unsaved library with id "all" that lists every book of the current user sorted by
     * title, skipping book types that do not support libraries. Each book becomes a DOCUMENT item
     * in edit mode. All entries are top-level, so items and allItems hold the same elements. It
     * needs a signed-in user, since requireUser is used.
     */
    public static Library createAdvancedSearch() {
        User user = RequestContext.requireUser();

        Library library = new Library();
        library.setId(Library.ALL);
        library.name = I18n.translate("label.advanced_search");
        library.locale = user.getLocale();
        // NONE, not null, so getPublishing returns null without searching for a publishing bound
        // to the id "all".
        library.publishing = Publishing.NONE;
        library.allItems = new ArrayList<>();
        library.items = new ArrayList<>();

        List<Book> books = BookUtils.listBooksSortedByTitle(user);
        for (Book book : books) {
            if (!book.getType().isSupportLibrary()) {
                continue;
            }

            LibraryItem libraryItem = new LibraryItem();
            libraryItem.setType(LibraryType.DOCUMENT);
            libraryItem.setLibrary(library);
            libraryItem.setBook(book);
            libraryItem.setBookHolder(new BookHolder(book, ExportType.EDIT));

            library.allItems.add(libraryItem);
        }

        // Filling the lists here keeps getAllItems from building a tree for a library that has no
        // stored items.
        library.items.addAll(library.allItems);
        return library;
    }

    /**
     * Wraps a web page in an empty, unsaved library that reuses the page's id, name and locale.
     * The "mode" attribute set here is what isWebPage checks later.
     */
    public static Library createFromWebPage(WebPage webPage) {
        Library library = new Library();
        library.setId(webPage.getId());
        library.setAttribute("mode", "web_page");
        library.name = webPage.getName();
        library.locale = webPage.getLocale();

        Publishing publishing = webPage.getPublishing();
        library.publishing = publishing == null ? Publishing.NONE : publishing;
        library.allItems = new ArrayList<>();
        library.items = new ArrayList<>();

        return library;
    }

    /**
     * Lists every stored library ordered by name, with only id and name in each entry.
     */
    public static JsonArray getArray() {
        JsonArray array = new JsonArray();

        ModelQueries.forEach(Library.class,
            OrderBy.asc("R_NAME"),
            library -> {
                array.addObject(json -> {
                    json.putString("id", library.getId());
                    json.putString("name", library.getName());
                });
            });

        return array;
    }

    public boolean isAll() {
        return Library.ALL.equals(getId());
    }

    public boolean isWebPage() {
        return "web_page".equals(getAttribute("mode"));
    }

    public String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public String getChatbotId() {
        return this.getStringAttribute("R_CHATBOT_ID");
    }

    public AIAssistant getChatbot() {
        return ModelQueries.findById(AIAssistant.class, getChatbotId());
    }

    /**
     * Falls back to the application's preferred locale and stores it, so later calls return the
     * same value even if the preference changes.
     */
    public Locale getLocale() {
        if(locale == null) {
            locale = AppUtils.getPreferredLocale();
        }
        return locale;
    }

    public final void setLocale(Locale locale) {
        this.locale = locale;
    }

    public final boolean isShowSidebar() {
        return getConfigBoolean("show_sidebar", false);
    }

    private boolean isSubmenuOpenOnMouseoverDisabled() {
        return getConfigBoolean("disable_submenu_open_on_mouseover", false);
    }

    public final boolean isCreateFileWithScheduler() {
        return getConfigBoolean("create_file_with_scheduler", false);
    }

    public final boolean isOpenLinkInNewWindow() {
        return getConfigBoolean("open_link_in_new_window", false);
    }

    /**
     * A per-item open_option overrides the library setting. For example, an item set to
     * "open_link_in_current_window" opens in place even when the library has
     * open_link_in_new_window true. Any other or missing value falls back to the library flag.
     */
    public final boolean opensInNewWindow(LibraryItem item) {
        String openOption = item.getConfigString("open_option", null);
        if ("open_link_in_current_window".equals(openOption)) {
            return false;
        }

        if ("open_link_in_new_window".equals(openOption)) {
            return true;
        }

        return isOpenLinkInNewWindow();
    }

    public final boolean isHideLogo() {
        return getConfigBoolean("hide_logo", false);
    }

    public List<LibraryItem> getItems() {
        getAllItems();
        return items;
    }

    /**
     * Only the first call does any work. Later calls return the cached list whatever exportType
     * they pass. For non-HTML exports, the list is built from public bound publishings plus the
     * books granted to this library. It falls back to the library's own items when that finds
     * nothing or when the export is HTML.
     */
    public final List<BookHolder> getDocuments(ExportType exportType) {
        if (documents == null) {
            Map<String, BookHolder> documentMap = new LinkedHashMap<>();

            // HTML exports skip the publishing-based lookup entirely, so documentMap stays empty
            // and the item fallback below decides the list.
            if (exportType != ExportType.HTML) {
                String accessorType = DocumentTarget.PUBLISHED.toString();
                // Public publishings are added only when this library has a DOCUMENT access link
                // with the PUBLISHED target.
                if (AccessControlHelper.hasAccessBetween(accessorType, this.getId(), AccessControlType.DOCUMENT)) {
                    Map<String, Publishing> boundPublishings = new HashMap<>();
                    ModelQueries.forEach(Publishing.class,
                        condition -> {
                            condition.addInValues("R_TYPE", PublishingType.ALWAYS_PRESENT, PublishingType.TIME_TAG);
                            condition.addEqual("R_IS_PUBLIC", Boolean.TRUE);
                        },
                        publishing -> {
                            // One publishing per book id is kept. If a book has several
                            // ALWAYS_PRESENT or TIME_TAG public publishings, the last one iterated
                            // wins.
                            boundPublishings.put(publishing.getBookId(), publishing);
                        });

                    List<Book> publicBooks = BookUtils.listPublicBooks();
                    publicBooks.forEach(book -> {
                        String bookId = book.getId();
                        if (boundPublishings.containsKey(bookId)) {
                            documentMap.put(bookId,
                                new BookHolder(book,
                                    boundPublishings.get(bookId),
                                    exportType));
                        }
                    });
                }

                List<Book> books = getDocumentsForSearch();
                books.forEach(book -> {
                    // putIfAbsent keeps a public-publishing holder from the step above rather than
                    // replacing it with the primary publishing.
                    documentMap.putIfAbsent(book.getId(),
                        new BookHolder(book,
                            PublishingLookup.findPrimaryByBookId(book.getId()),
                            exportType));
                });

                documents = new ArrayList<>(documentMap.values());
                if (!documents.isEmpty()) {
                    // Only this branch sorts, by book title. The fallback below keeps the items'
                    // tree order.
                    documents.sort(Comparator.comparing(bookHolder -> bookHolder.getBook().getTitle()));
                }
            }

            // Fall back to the documents linked from the library's items
            if (documentMap.isEmpty()) {
                User user = RequestContext.getUser();
                List<LibraryItem> allLibraryItems = getAllItems();
                for (LibraryItem item : allLibraryItems) {
                    // The fallback keeps only items that are of a document type, that the current
                    // user (or an anonymous web-page visitor) may access, and whose book supports
                    // content search. Each book is taken once, from its first item.
                    if (!item.getType().supportDocument()) {
                        continue;
                    }

                    if (!canAccessItem(item, user)) {
                        continue;
                    }

                    Book book = item.getBook();
                    if (book != null && book.getType().isSupportSearchContent() && !documentMap.containsKey(book.getId())) {
                        // Blogs are left out of HTML exports only.
                        if (exportType == ExportType.HTML && book.isBlog()) {
                            continue;
                        }

                        documentMap.put(book.getId(), item.bookHolderFor(exportType));
                    }
                }

                documents = new ArrayList<>(documentMap.values());
            }
        }

        return documents;
    }

    /**
     * Returns the books whose id appears as subject in access-control rows of type DOCUMENT, with
     * this library as accessor, ordered by title.
     */
    public List<Book> getDocumentsForSearch() {
        return ModelQueries.findAll(Book.class,
            condition -> {
                condition.addInSubquery("R_ID",
                    "R_SUBJECT",
                    "R_ACCESS_CONTROL",
                    subCondition -> {
                        subCondition.addEqual("R_TYPE", AccessControlType.DOCUMENT);
                        subCondition.addEqual("R_ACCESSOR", this.getId());
                    }
                );

            },
            OrderBy.asc("R_TITLE"));
    }

    /**
     * Collects the distinct books referenced by the items, removing duplicates by id. The HashMap
     * gives no stable order.
     */
    public List<Book> getAllBooks() {
        Map<String, Book> books = new HashMap<>();

        List<LibraryItem> libraryItems = getAllItems();
        for (LibraryItem libraryItem : libraryItems) {
            Book book = libraryItem.getBook();

            if (book != null && !books.containsKey(book.getId())) {
                books.put(book.getId(), book);
            }
        }

        return new ArrayList<>(books.values());
    }

    /**
     * Synchronized so concurrent callers do not both build the tree and overwrite allItems and
     * items with different lists.
     */
    public synchronized List<LibraryItem> getAllItems() {
        if (allItems == null) {
            LibraryItemTree libraryItemTree = new LibraryItemTree();
            libraryItemTree.buildTree(this);

            allItems = libraryItemTree.getFlatItems();
            items = libraryItemTree.getMenus();
        }

        return allItems;
    }

    @Override
    public void delete() {
        // Cached publishing pages of the linked books are evicted while the items still exist,
        // since getAllBooks reads them. The item rows are deleted only after that.
        getAllBooks().forEach(BookUtils::removePublishings);
        // Deletes the item rows first, then Publishing rows keyed by this library's id, then the
        // access grants where this library is accessor, and finally the library row.
        ModelQueries.delete(LibraryItem.class, Condition.ofPairs("R_LIBRARY_ID", this.getId()));
        ModelQueries.delete(Publishing.class, Condition.ofPairs("R_BOOK_ID", this.getId()));
        AccessControlHelper.revokeByAccessor(this);
        super.delete();
    }

    /**
     * Returns null when no logo is configured. A bare value gets the image route prefixed: "abc"
     * becomes "/r/image/get/abc". A value that already starts with that route is returned
     * unchanged.
     */
    public String getLogo() {
        String logo = getConfigString("logo", null);
        if (StringUtils.isBlank(logo)) {
            return null;
        }

        if (logo.startsWith("/r/image/get/")) {
            return logo;
        }

        return new StringBuilder("/r/image/get/")
            .append(logo)
            .toString();
    }

    /**
     * Returns null when no theme color is configured; otherwise the scheme of the named color
     * type.
     */
    public ColorScheme getThemeColor() {
        String themeColor = getConfigString("theme_color", null);
        if (StringUtils.isBlank(themeColor)) {
            return null;
        }

        return ColorRegistry.getScheme(ColorType.get(themeColor));
    }

    public ColorType getThemeColorType() {
        String themeColor = getConfigString("theme_color", null);
        if (StringUtils.isBlank(themeColor)) {
            return null;
        }

        return ColorType.get(themeColor);
    }

    public ColorScheme getAccentColor() {
        String accentColor = getConfigString("accent_color", null);
        if (StringUtils.isBlank(accentColor)) {
            return null;
        }

        return ColorRegistry.getScheme(ColorType.get(accentColor));
    }

    /**
     * When no stored theme matches R_WEB_THEME_ID, it returns a new unsaved light web theme, so
     * callers never get null.
     */
    public Theme getWebTheme() {
        Theme theme = ModelQueries.findById(Theme.class, getStringAttribute("R_WEB_THEME_ID"));
        if (theme == null) {
            theme = new Theme();
            theme.setType(ThemeType.WEB);
            theme.setMode(ThemeMode.LIGHT);
        }

        return theme;
    }

    public WebViewerLayout getWebViewerLayout() {
        return ModelQueries.findById(WebViewerLayout.class, getStringAttribute("R_WEB_VIEWER_LAYOUT_ID"));
    }

    /**
     * Returns null for a library without a publishing; otherwise the publishing link with a
     * leading slash, for example "docs" gives "/docs".
     */
    public String getLink() {
        Publishing publishing = getPublishing();
        if (publishing == null) {
            return null;
        }

        return new StringBuilder("/")
            .append(publishing.getLink())
            .toString();
    }

    /**
     * Unlike getLink, this always yields a URL. Unpublished libraries fall back to the internal
     * search route, for example "/r/library_search/" followed by the id.
     */
    public String getSearchLink() {
        Publishing publishing = getPublishing();
        if (publishing == null) {
            return new StringBuilder("/r/library_search/")
                .append(getId())
                .toString();
        }

        return new StringBuilder("/")
            .append(publishing.getLink())
            .toString();
    }

    /**
     * The first call looks up publishings bound to this id as a web page and keeps the first one,
     * or NONE when the list is empty. Later calls reuse the field.
     */
    public Publishing getPublishing() {
        if (publishing == null) {
            List<Publishing> publishings = PublishingLookup.findByWebPageId(getId());
            if (publishings.isEmpty()) {
                publishing = Publishing.NONE;
            } else {
                publishing = publishings.get(0);
            }
        }

        if (publishing == Publishing.NONE) {
            return null;
        }

        return publishing;
    }

    /**
     * Anonymous visitors of a web-page library pass only when the library's publishing is public
     * and the item's book has a primary publishing. Signed-in users, and every non-web-page
     * library, defer to the item's own access check.
     */
    public final boolean canAccessItem(LibraryItem item, User user) {
        if (user == null && isWebPage()) {
            Publishing publishing = getPublishing();
            if (publishing == null || !publishing.isPublicAccessible()) {
                return false;
            }

            Book book = item.getBook();
            if (book == null || PublishingLookup.findPrimaryByBookId(book.getId()) == null) {
                return false;
            }

            return true;
        }

        return item.canAccess(user);
    }

    public WebPage getCssPage() {
        String cssId = getStringAttribute("R_CSS_ID");
        if (StringUtils.isNotBlank(cssId)) {
            return WebPage.findById(cssId);
        }

        return null;
    }

    public List<LibraryItem> getMenus() {
        return ModelQueries.findAll(LibraryItem.class,
            condition -> {
                condition.addEqual("LIBRARY_ID", this.getId());
                condition.addInValues("TYPE",
                    LibraryType.MENU,
                    LibraryType.MENU_DOCUMENT,
                    LibraryType.MENU_LINK,
                    LibraryType.MENU_GLOSSARY);
            });
    }

    /**
     * Relinks documents across the full flat item list, so it builds the item tree first if
     * needed.
     */
    public final void refreshItems() {
        LibraryItemLinker libraryItemLinker = new LibraryItemLinker();
        libraryItemLinker.linkItemDocuments(this, this.getAllItems());
    }

    public WebPage getMainPage() {
        String webPageId = getStringAttribute("R_MAIN_PAGE_ID");
        if (StringUtils.isBlank(webPageId)) {
            return null;
        }

        return WebPage.findById(webPageId);
    }

    public final boolean isKeepLibrary() {
        return getConfigBoolean("keep_library", false);
    }

    /**
     * Appends the library id as a query parameter when keep_library is set and the export is not
     * HTML. For example, "/doc/a" on library "L1" becomes "/doc/a?_l=L1". Otherwise the URI is
     * returned as given.
     */
    public final String withLibraryParam(String uri, ExportType exportType) {
        if (isKeepLibrary() && exportType != ExportType.HTML) {
            return uri + "?_l=" + getId();
        }

        return uri;
    }

    public final boolean isDisableSearchHistoryForDocuments() {
        return getConfigBoolean("disable_search_history_for_documents", false);
    }

    public final boolean isHideDocumentsWithoutSearchResults() {
        return getConfigBoolean("hide_documents_without_search_results", false);
    }

    public final boolean isHideSearchInTop() {
        return getConfigBoolean("hide_search_in_top", false);
    }

    public final boolean isDisableAccessOfCrawler() {
        return getConfigBoolean("disable_access_of_crawler", false);
    }

    private boolean isDisableAccessOfPublic() {
        return getConfigBoolean("disable_access_of_public", false);
    }

    /**
     * Only anonymous requests are affected, and only when disable_access_of_public is set. In that
     * case access depends on whether the library has a publishing. Signed-in users and libraries
     * without the flag always pass.
     */
    public final boolean isPubliclyAccessible() {
        if (isDisableAccessOfPublic() && RequestContext.getUser() == null) {
            return getPublishing() != null;
        }

        return true;
    }

    /**
     * Inserts a new library first, so its id exists before the items point to it. The new library
     * gets a copy name built by makeCopyName with limit 100, and takes over the locale,
     * description and the listed attributes. Publishing and access grants are not copied.
     */
    public final Library copy() {
        Library copiedLibrary = new Library();
        copiedLibrary.name = AppUtils.makeCopyName(name, 100);
        copiedLibrary.locale = locale;
        copiedLibrary.description = description;

        String[] properties = new String[] {
            "R_CONFIG",
            "R_WEB_THEME_ID",
            "R_WEB_VIEWER_LAYOUT_ID",
            "R_CSS_ID",
            "R_MAIN_PAGE_ID",
            "R_FOOTER_PAGE_ID"
        };
        for (String property : properties) {
            copiedLibrary.setAttribute(property, this.getAttribute(property));
        }
        copiedLibrary.insert();

        // Keyed by the original item id, so the second pass can translate parent references into
        // the copies' ids.
        Map<String, LibraryItem> copiedItemMap = new HashMap<>();
        List<LibraryItem> items = getAllItems();
        for (LibraryItem item : items) {
            LibraryItem copiedItem = item.copy();
            copiedItem.setAttribute("R_LIBRARY_ID", copiedLibrary.getId());
            copiedItem.insert();
            copiedItemMap.put(item.getId(), copiedItem);
        }

        // Parents are relinked only after all items exist, because a child can be copied before
        // its parent. A parent id with no copy in the map is left as it was.
        for (LibraryItem item : copiedItemMap.values()) {
            String parentId = item.getStringAttribute("R_PARENT_ID");
            if (parentId != null) {
                LibraryItem parentItem = copiedItemMap.get(parentId);
                if (parentItem != null) {
                    item.setAttribute("R_PARENT_ID", parentItem.getId());
                    item.save();
                }
            }
        }

        return copiedLibrary;
    }

    @Override
    public JsonObject toJson(JsonMode jsonMode) {
        JsonObject json = new JsonObject();
        json.putString("id", getId());
        json.putString("name", name);
        json.putString("locale", AppUtils.getLocaleDisplayName(locale));

        Publishing publishing = getPublishing();
        if (publishing != null) {
            json.putString("link", String.format("/%s", publishing.getLink()));
        }

        json.putLong("createTime", getCreateTimeInMillis());
        json.putLong("updateTime", getUpdateTimeInMillis());
        return json;
    }

    public final JsonObject toExportJson(ExportType exportType) {
        return toJsonForExport(exportType, null);
    }

    /**
     * Builds the export view of the library. A non-null exportType adds the top-level item JSON
     * and CSS built from all HTML items' descriptions. FORM mode adds the editable settings, and
     * VIEW mode adds stored top-level items.
     */
    public final JsonObject toJsonForExport(ExportType exportType, JsonMode jsonMode) {
        JsonObject json = new JsonObject();
        json.putString("id", getId());
        json.putString("name", name);
        json.putBoolean("submenuOpenOnMouseoverDisabled", isSubmenuOpenOnMouseoverDisabled());
        json.putBoolean("hideMenuDescriptions", getConfigBoolean("hide_menu_descriptions", false));
        json.putString("align", getConfigString("align", null));
        json.putString("height", getConfigString("height", null));
        json.putString("gap", getConfigString("gap", null));

        if (exportType != null) {
            json.putArray("items", array -> {
                getItems().forEach(item -> {
                    JsonObject itemJson = item.toJson(exportType);
                    // Items whose toJson returns null for this export type are skipped.
                    if (itemJson != null) {
                        array.addValue(itemJson);
                    }
                });
            });

            StringBuilder cssContent = new StringBuilder();
            // Descriptions of all HTML items, including nested ones, are concatenated in tree
            // order before CSS is generated. No "css" key is written when there are none.
            getAllItems().forEach(item -> {
                if (item.getType() == LibraryType.HTML) {
                    cssContent.append(item.getDescription());
                }
            });

            if (cssContent.length() > 0) {
                json.putString("css", CssGenerator.generateCssForHtml(cssContent.toString()));
            }
        }

        if (jsonMode == JsonMode.FORM) {
            json.putLocale("locale", locale);
            json.putString("description", description);
            json.putString("chatbot", getChatbotId());

            json.putString("logo", getConfigString("logo", null));
            json.putString("logoUrl", getConfigString("logo_url", null));
            json.putString("favicon", getConfigString("favicon", null));
            json.putString("themeColor", getConfigString("theme_color", null));
            json.putString("accentColor", getConfigString("accent_color", null));
            json.putString("theme", getStringAttribute("R_WEB_THEME_ID"));
            json.putString("layout", getStringAttribute("R_WEB_VIEWER_LAYOUT_ID"));
            json.putString("css", getStringAttribute("R_CSS_ID"));
            json.putString("mainPage", getStringAttribute("R_MAIN_PAGE_ID"));
            json.putString("footerPage", getStringAttribute("R_FOOTER_PAGE_ID"));

            // In the form the link is written without the leading slash that toJson adds.
            Publishing publishing = getPublishing();
            if (publishing != null) {
                json.putString("link", publishing.getLink());
            }

            json.putBoolean("showSidebar", isShowSidebar());
            json.putBoolean("disableSubmenuOpenOnMouseover", isSubmenuOpenOnMouseoverDisabled());
            json.putBoolean("createFileWithScheduler", isCreateFileWithScheduler());
            json.putBoolean("openLinkInNewWindow", isOpenLinkInNewWindow());
            json.putBoolean("hideLogo", isHideLogo());
            json.putBoolean("keepLibrary", isKeepLibrary());
            json.putBoolean("disableSearchHistoryForDocuments", isDisableSearchHistoryForDocuments());
            json.putBoolean("hideDocumentsWithoutSearchResults", isHideDocumentsWithoutSearchResults());
            json.putBoolean("hideSearchInTop", isHideSearchInTop());
            json.putBoolean("disableAccessOfCrawler", isDisableAccessOfCrawler());
            json.putBoolean("disableAccessOfPublic", isDisableAccessOfPublic());
        } else if (jsonMode == JsonMode.VIEW){
            json.putArray("items", array -> {
                // Selects this library's items whose parent id is null or empty, that is, the
                // top-level entries read straight from storage instead of from the cached tree.
                ConditionGroup group = new ConditionGroup(ConditionClauseType.AND);
                group.addCondition(condition -> condition.addEqual("R_LIBRARY_ID", this.getId()));
                group.addCondition(ConditionClauseType.OR,
                    condition -> {
                        condition.addIsNull("R_PARENT_ID");
                        condition.addEqual("R_PARENT_ID", "");
                    });

                ModelQueries.forEach(LibraryItem.class,
                    group.toCondition(),
                    libraryItem -> {
                        array.addValue(libraryItem.toJson(null, JsonMode.SIMPLE));
                    });
            });
        }

        return json;
    }

    @Override
    public String toString() {
        return String.format("%s/%s", getId(), getName());
    }

}
