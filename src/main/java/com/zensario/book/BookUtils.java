/*
 * Static helpers for the book module: they turn stored chapter text into HTML, build absolute URLs
 * for books, chapters, clips, pages, forums and libraries, query books, chapters and publishings,
 * and keep the book cache in step with changes. Text flows through convertToHtml, which calls
 * cleanDivMarkup before RichTextConverter, and formatForStyle, which may then add list markers
 * with toOrderedList or toUnorderedList. Book listing goes through listBooks, which reads either
 * the database or BookCache depending on a preference. URL builders all end in toLocalizedUrl,
 * which prefers a per-language domain. findBookIdByAlias relies on ChapterAliasRegistrar to admit
 * an alias before any query runs.
 */
package com.zensario.book;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.CiteBreakProtector;
import com.zensario.book.domain.ContentBlock;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.MarkupNormalizer;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.PublishingType;
import com.zensario.book.domain.RichTextConverter;
import com.zensario.book.domain.BookFilter;
import com.zensario.book.domain.BookCache;
import com.zensario.book.domain.NaturalOrder;
import com.zensario.book.domain.navigation.BookStructureChangeEvent;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.book.domain.render.HtmlLinkRewriter;
import com.zensario.book.page.WebPage;
import com.zensario.branch.domain.Branch;
import com.zensario.branch.domain.BranchService;
import com.zensario.color.ColorRegistry;
import com.zensario.color.ColorScheme;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.base.RequestContext;
import com.zensario.project.Project;
import com.zensario.task.domain.Channel;
import com.zensario.task.domain.Task;
import com.zensario.theme.StyleType;
import com.zensario.util.AppUtils;
import com.zensario.video.domain.Clip;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class BookUtils {
    private static final Logger LOGGER = Logger.getLogger(BookUtils.class.getName());

    /**
     * Lowercased toString() names of every StyleType that reports itself an object type, filled
     * once by the static block below; isObjectType matches against it case-sensitively, so callers
     * must pass lowercase names.
     */
    private static final Set<String> OBJECT_TYPE_NAMES = new HashSet<>();

    static {
        for (StyleType st : StyleType.values()) {
            if (st.isObjectType()) {
                OBJECT_TYPE_NAMES.add(st.toString().toLowerCase());
            }
        }
    }

    private BookUtils() {
    }

    /**
     * Builds an unsaved TEMPLATE book that reuses the chapter's book id, so template code can work
     * with a Book object without loading one.
     */
    public static Book createTemplateBook(Chapter chapter) {
        Book book = new Book(0);
        book.setId(chapter.getBookId());
        book.setType(DocumentType.TEMPLATE);
        return book;
    }

    /**
     * Same as the chapter overload, but the template book takes the project's id.
     */
    public static Book createTemplateBook(Project project) {
        Book book = new Book(0);
        book.setId(project.getId());
        book.setType(DocumentType.TEMPLATE);
        return book;
    }

    /**
     * Returns null when no branch exists for the chapter's book id.
     */
    public static Book findBranchBook(Chapter chapter) {
        Branch branch = BranchService.findBranch(chapter.getBookId());
        return branch == null ? null : branch.getBook();
    }

    /**
     * Exact, case-sensitive match against five lowercase names; null or "Note" returns false.
     */
    public static boolean isAdmonitionType(String type) {
        if ("caution".equals(type) || "important".equals(type) || "note".equals(type)
                || "tip".equals(type) || "warning".equals(type)) {
            return true;
        }
        return false;
    }

    public static boolean isObjectType(String type) {
        return OBJECT_TYPE_NAMES.contains(type);
    }

    public static boolean isMainOrAppendix(Chapter chapter) {
        return chapter.isMainChapter() || chapter.isAppendix();
    }

    public static String toHtml(String text) {
        return convertToHtml(text, true);
    }

    /**
     * PRE and CODE text is converted with the plain-text flag off, other styles with it on; list
     * styles then get their line markers added, so "a\nb" as ORDERED_LIST becomes "# a\n# b".
     */
    public static String formatForStyle(String text, StyleType styleType) {
        String html = null;
        if (styleType == StyleType.PRE || styleType == StyleType.CODE) {
            html = convertToHtml(text, false);
        } else {
            html = convertToHtml(text, true);
        }

        if (styleType == StyleType.ORDERED_LIST) {
            html = toOrderedList(html);
        } else if (styleType == StyleType.UNORDERED_LIST) {
            html = toUnorderedList(html);
        }
        return html;
    }

    /**
     * Null input skips the div cleanup and goes to the converter unchanged.
     */
    public static String convertToHtml(String html, boolean convertToPlainText) {
        String newHtml = html;
        if (newHtml != null) {
            newHtml = cleanDivMarkup(html);
        }

        return new RichTextConverter().toPlainText(newHtml, convertToPlainText);
    }

    /**
     * Runs of list items are merged into the first item of the run: entries [item A, item B,
     * blank, item C, paragraph P] give [A with "\nB", "\n" and "\nC" appended, P]. A blank entry
     * inside a run adds a newline to the run's first item; a blank entry with no run open is
     * dropped. Only a non-blank, non-list entry ends a run.
     */
    public static List<ContentBlock> parseParagraphs(String text) {
        MarkupNormalizer normalizer = new MarkupNormalizer();
        String html = normalizer.normalize(text);

        // replace line breaks with <br> before parsing
        html = html.replace("\n", "<br>");
        List<ContentBlock> entries = new RichTextConverter().parseEntries(html);
        List<ContentBlock> newEntries = new ArrayList<>();
        ContentBlock previousListItem = null;
        for (ContentBlock entry : entries) {
            String entryHtml = entry.toHtml();
            if (entry.isListItem()) {
                if (previousListItem == null) {
                    previousListItem = entry;
                    newEntries.add(entry);
                } else {
                    previousListItem.appendContent("\n" + entry.toHtml());
                }
            } else if (StringUtils.isNotBlank(entry.toHtml())) {
                previousListItem = null;
                newEntries.add(entry);
            } else if (previousListItem != null) {
                previousListItem.appendContent("\n");
            }
        }
        return newEntries;
    }

    public static String renderElement(ChapterElement element) {
        String elementContent = element.getContent();

        String renderedContent = null;
        // Blank or null content is kept as it is, so the string replacements below never see null.
        if (StringUtils.isBlank(elementContent)) {
            renderedContent = elementContent;
        } else if (Preference.VALIDATE_WHITE_SPACE.isTrue()) {
            renderedContent =
                    elementContent.replaceAll(" *\r\n", "<br>").replaceAll(" *\n", "<br>");
        } else {
            renderedContent = elementContent.replace("\r\n", "<br>").replace("\n", "<br>");
        }

        // Line breaks are converted before parsing so the parsed tree already holds <br>, and the
        // color style is rebuilt on each td or th carrying data-background-color.
        if (element.isTable()) {
            Node root = new HtmlParser(renderedContent).parse();
            root.getElementsByTag("td,th").forEach(node -> {
                String color = node.getAttribute("data-background-color");
                if (color != null) {
                    try {
                        ColorScheme scheme = ColorRegistry.getScheme(color);
                        node.setAttribute("style",
                                String.format("background-color: %s; color: %s;", scheme.getShade(500), scheme.getTextColor()));
                    } catch (IllegalArgumentException e) {
                        LOGGER.log(Level.WARNING, "Error parsing background color", e);
                    }
                }
            });
            renderedContent = root.toString();
        }
        renderedContent = new HtmlLinkRewriter().rewriteHtml(renderedContent);
        // A single trailing <br> does not show as an empty last line in a browser, so it is
        // doubled to keep the final blank line visible when white space is preserved.
        if (element.isWhiteSpaceReserved()) {
            renderedContent = WebUtils.toNonBreakingSpaces(renderedContent);
            if (renderedContent.endsWith("<br>")) {
                renderedContent += "<br>";
            }
        }
        return renderedContent;
    }

    /**
     * Each non-blank line is trimmed and given "# " unless it already starts with one of the
     * ordered or continuation markers: "  a\n# b" becomes "# a\n# b". Leading blank lines are
     * dropped and later ones kept as empty lines. If no line needed a marker, the original text is
     * returned untouched, including its spacing.
     */
    public static String toOrderedList(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        boolean changed = false;
        String[] strings = text.split("\n");
        String newText = "";
        for (String string : strings) {
            String trimmed = StringUtils.trim(string);
            if (StringUtils.isNotBlank(newText)) {
                newText += "\n";
            }
            if (StringUtils.isNotBlank(trimmed)) {
                if (!trimmed.startsWith("#") && !trimmed.startsWith("+") && !trimmed.startsWith("**") &&
                        !trimmed.startsWith("*+") && !trimmed.startsWith("**+")) {
                    trimmed = "# " + trimmed;
                    changed = true;
                }
            }
            newText += trimmed;
        }

        if (changed) {
            return newText;
        } else {
            return text;
        }
    }

    /**
     * Mirror of toOrderedList with "* " as the added marker and "*" or "##"-style prefixes counted
     * as already marked: "a\n* b" becomes "* a\n* b"; unchanged text comes back as given.
     */
    public static String toUnorderedList(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }

        boolean changed = false;
        String[] strings = text.split("\n");
        String newText = "";
        for (String string : strings) {
            String trimmed = StringUtils.trim(string);
            if (StringUtils.isNotBlank(newText)) {
                newText += "\n";
            }
            if (StringUtils.isNotBlank(trimmed)) {
                if (!trimmed.startsWith("*") && !trimmed.startsWith("+") && !trimmed.startsWith("##") &&
                        !trimmed.startsWith("#+") && !trimmed.startsWith("#*+")) {
                    trimmed = "* " + trimmed;
                    changed = true;
                }
            }
            newText += trimmed;
        }

        if (changed) {
            return newText;
        } else {
            return text;
        }
    }

    public static String addWmodeTransparent(String html) {
        if (StringUtils.isBlank(html)) {
            return html;
        }

        String newHtml = html;
        // The iframe branch is taken only when no "wmode" appears anywhere; it rewrites the first
        // parsed node's src, so "/embed/x" becomes "/embed/x?wmode=transparent" and "/embed/x?a=1"
        // becomes "/embed/x?a=1&wmode=transparent". Without a src attribute the input is returned
        // as is.
        if (html.contains("<iframe") && html.contains("youtube") && !html.contains("wmode")) {
            Node iframe = new HtmlParser(html).parseAndClean(true).firstChild();
            String src = iframe.getAttribute("src");
            if (src != null) {
                if (src.indexOf('?') == -1) {
                    iframe.setAttribute("src", src + "?wmode=transparent");
                } else {
                    iframe.setAttribute("src", src + "&wmode=transparent");
                }
                newHtml = iframe.toString();
            }
        } else {
            // Every other input goes through two string passes: existing quoted wmode attribute
            // values are forced to transparent, or the attribute is added to the first <embed;
            // then existing wmode param tags are rewritten, or one is put before the first <param.
            // Input with no matching tag comes out unchanged.
            String regex = "wmode\\s*=\\s*(['\"])[a-zA-Z]+(['\"])(?i)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(html);
            if (matcher.find()) {
                newHtml = html.replaceAll(regex, "wmode=\"transparent\"");
            } else {
                newHtml = html.replaceFirst("<embed\\s(?i)", "<embed wmode=\"transparent\" ");
            }
            regex = "<param\\s+name\\s*=\\s*(['\"])wmode(['\"])\\s+value\\s*=\\s*(['\"])[a-zA-Z]+(['\"])\\s*/?>(?i)";
            pattern = Pattern.compile(regex);
            matcher = pattern.matcher(newHtml);
            if (matcher.find()) {
                newHtml = newHtml.replaceAll(regex, "<param name=\"wmode\" value=\"transparent\" />");
            } else {
                newHtml = newHtml.replaceFirst("<param(?i)", "<param name=\"wmode\" value=\"transparent\" /><param");
            }
        }

        return newHtml;
    }

    /**
     * Applies stripListMarkers to each "\n"-separated line and rejoins them with "\n", so line
     * count is kept.
     */
    public static String convertListMarkers(String html, boolean toOrdered) {
        if (StringUtils.isBlank(html)) {
            return html;
        }

        StringBuilder sb = new StringBuilder();
        for (String part : html.split("\n")) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(stripListMarkers(part, toOrdered));
        }
        return sb.toString();
    }

    /**
     * Removes a run of "#" (ordered) or "*" (unordered), an optional "+", and the following space
     * at the start of the text or after each <br>: "# a<br>#+ b" becomes "a<br>b". A marker not
     * followed by a space, as in "#a", is left in place.
     */
    public static String stripListMarkers(String html, boolean toOrdered) {
        if (StringUtils.isBlank(html)) {
            return html;
        }

        if (toOrdered) {
            return html.replaceAll("(^|(<br>))(#)*(\\+)? ", "$1");
        } else {
            return html.replaceAll("(^|(<br>))(\\*)*(\\+)? ", "$1");
        }
    }

    /**
     * Swaps every marker character in the text, not only those at line starts, so a "*" or "#"
     * inside the content is changed as well.
     */
    public static String swapListMarkers(String html, boolean toOrdered) {
        if (StringUtils.isBlank(html)) {
            return html;
        }

        if (toOrdered) {
            return html.replaceAll("\\*", "#");
        } else {
            return html.replace("#", "*");
        }
    }

    /**
     * Turns div-based line markup into <br> breaks: "<div>a</div><div>b</div>" becomes
     * "a<br><div>b</div>" after the leading div is handled, then "a<br>b</div>" after the
     * <br><div> rule, then "a<br>b". A trailing <br> is removed at the end.
     */
    private static String cleanDivMarkup(String oldValue) {
        if (StringUtils.isBlank(oldValue)) {
            return oldValue;
        }

        // &nbsp; is replaced first, so the later "<p>&nbsp;</p>" replacements can never match.
        String newValue = oldValue.replace("&nbsp;", " ");
        if (newValue.startsWith("<div>")) {
            // drop the leading <div> and turn the first </div> into <br>
            newValue = newValue.replaceFirst("<div>", "");
            newValue = newValue.replaceFirst("</div>", "<br>");
        }
        newValue = newValue.replaceAll("^<div>", "").replace("</div><div>", "<div>");
        newValue = newValue.replaceAll("<br/?><div>", "<br>").replace("<div>", "<br>");
        newValue = newValue.replace("</div>", "");
        newValue = newValue.replace("<P>&nbsp;</P>", "<br>");
        newValue = newValue.replace("<p>&nbsp;</p>", "<br>");
        newValue = newValue.replace("<br><p><br></p>", "<br>");
        newValue = newValue.replace("<p><br></p>", "<br>");
        newValue = newValue.replaceAll("<br>$", "");
        return newValue;
    }

    /**
     * Stamps the stored model for this id and, only when the book cache is on, also refreshes
     * that cached book.
     */
    public static void invalidateBook(String bookId) {
        ModelQueries.stampTimesById(Book.class, bookId);
        if (Preference.ENABLE_BOOK_CACHE.isTrue()) {
            BookCache.getInstance().updateBook(EventType.BOOK_UPDATE, bookId);
        }
    }

    public static void invalidateBook(Book book) {
        invalidateBook(book.getId());
    }

    /**
     * The book is invalidated before the structure event is published, so navigator listeners
     * reading the book see the fresh stamp and cache entry.
     */
    public static void publishBookUpdate(Book book) {
        invalidateBook(book);
        NavigatorCache.publishEvent(new BookStructureChangeEvent(book), true);
    }

    /**
     * "current_time" gives the current-revision label; any other tag must be epoch milliseconds,
     * and Long.parseLong throws NumberFormatException otherwise. When a publishing has that time
     * tag, the first one found supplies "name [date]"; otherwise only the formatted date is used.
     */
    public static String getRevisionTitle(String timeTag) {
        if ("current_time".equals(timeTag)) {
            return I18n.translateWithArgs("label.revision_title", I18n.translate("label.current_revision"));
        }
        SimpleDateFormat dateFormat = AppUtils.getDateHourMinuteFormat();
        long ts = Long.parseLong(timeTag);
        Condition condition = new Condition();
        condition.addEqual("TIME_TAG", new Timestamp(ts));
        List<Publishing> publishings = ModelQueries.findAll(Publishing.class, condition);
        if (!publishings.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            Publishing publishing = publishings.get(0);
            sb.append(publishing.getName());
            sb.append(" ");
            sb.append("[");
            sb.append(dateFormat.format(new Date(publishing.getTimeTagInMillis())));
            sb.append("]");
            return I18n.translateWithArgs("label.revision_title", sb.toString());
        } else {
            return I18n.translateWithArgs("label.revision_title", dateFormat.format(new Date(ts)));
        }
    }

    public static Book findBookById(String id) {
        return ModelQueries.findById(Book.class, id);
    }

    /**
     * Tries the value as a book id first and, if no book matches, as a chapter id, returning that
     * chapter's book; null when neither matches.
     */
    public static Book findBookByIdOrChapterId(String bookId) {
        Book book = findBookById(bookId);
        if (book == null) {
            Chapter chapter = Chapter.findById(bookId);
            if (chapter != null) {
                book = chapter.getBook();
            }
        }
        return book;
    }

    public static List<Book> listBooksForUser(User user) {
        return listBooksForUser(user, (BookFilter) null);
    }

    /**
     * Without an explicit order, books come newest update first.
     */
    public static List<Book> listBooksForUser(User user, BookFilter filter) {
        return listBooks(user, filter, OrderBy.desc("R_UPDATE_TIME"));
    }

    public static List<Book> listBooksForUserByType(User user, DocumentType type) {
        return listBooks(user, new BookFilter(type), OrderBy.asc("R_TITLE"));
    }

    public static List<Book> listBooksSortedByTitle(User user) {
        return listBooksSortedByTitle(user, null);
    }

    public static List<Book> listBooksSortedByTitle(User user, BookFilter filter) {
        return listBooks(user, filter, OrderBy.asc("R_TITLE"));
    }

    /**
     * Lists the books for the given user, from the database or, when enabled, from the book cache.
     */
    private static List<Book> listBooks(User user, BookFilter filter, OrderBy orderBy) {
        if (Preference.ENABLE_BOOK_CACHE.isFalse()) {
            Condition condition = BookAccessConditions.accessCondition(user,
                    filter == null ? null : filter.toCondition(user));
            List<Book> books = ModelQueries.findAll(Book.class,  condition, orderBy);
            if (Preference.ENABLE_NATURAL_SORT.isTrue() && "R_TITLE".equals(orderBy.getName())) {
                new NaturalOrder();
                NaturalOrder.sortByTitle(books);
            }
            return books;
        } else {
            return BookCache.getInstance().findBooks(user, filter, orderBy);
        }
    }

    /**
     * Selects books whose id appears as R_BOOK_ID on a public publishing of type ALWAYS_PRESENT or
     * TIME_TAG, ordered by title.
     */
    public static List<Book> listPublicBooks() {
        return ModelQueries.findAll(Book.class, condition -> {
            condition.addInSubquery("R_ID", "R_BOOK_ID", "R_PUBLISHING", condition2 -> {
                condition2.addInValues("R_TYPE", PublishingType.ALWAYS_PRESENT, PublishingType.TIME_TAG);
                condition2.addEqual("R_IS_PUBLIC", true);
            });
        }, OrderBy.asc("R_TITLE"));
    }

    /**
     * Evicts each of the book's publishings from the PublishingLookup cache; a book without an id
     * has nothing to look up and returns at once.
     */
    public static void removePublishings(Book book) {
        String id = book.getId();
        if (id == null) {
            return;
        }

        List<Publishing> publishings = PublishingLookup.findAllByBook(book);
        for (Publishing publishing : publishings) {
            PublishingLookup.evictCache(publishing);
        }
    }

    public static String getBookLink(Book book) {
        return getBookLink(book, PublishingLookup.findPrimaryByBookId(book.getId()));
    }

    public static String getBookLink(Book book, Publishing publishing) {
        return buildBookLink(book, publishing, ExportType.WEB);
    }

    /**
     * A non-blank publishing link wins: "guide" gives "guide.html" for HTML export and "/guide"
     * otherwise. With a blank link, public publishings log a warning and time-tag ones log at FINE
     * with a caller trace at FINEST, then the id-based path is used: "<id>.html", or a static,
     * blog or viewer route by book kind.
     */
    public static String buildBookLink(Book book, Publishing publishing, ExportType exportType) {
        if (publishing != null) {
            String link = publishing.getLink();
            if (StringUtils.isNotBlank(link)) {
                if (exportType == ExportType.HTML) {
                    return link + ".html";
                } else {
                    return "/" + link;
                }
            }
            if (publishing.isPublicAccessible()) {
                LOGGER.log(Level.WARNING,
                        "link_of_publishing_cannot_be_null" + "(book: " + book + ", publishing: " + publishing + ")");
            } else if (publishing.isTimeTag()) {
                LOGGER.log(Level.FINE,
                        "link_of_publishing_cannot_be_null" + "(book: " + book + ", publishing: " + publishing + ")");
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.log(Level.FINEST, AppUtils.getCallerStackTrace());
                }
            }
        }
        if (exportType == ExportType.HTML) {
            return book.getId() + ".html";
        } else if (book.isStatic()) {
            return "/r/static/load/" + book.getId();
        } else if (book.isBlog()) {
            return "/r/blog/" + book.getId();
        } else {
            return "/r/viewer/book/" + book.getId();
        }
    }

    /**
     * Strips white space at both ends, then collapses runs of spaces only, so "  a   b " becomes
     * "a b" while tabs and newlines inside stay.
     */
    public static String normalizeSpaces(String text) {
        if (text == null) {
            return null;
        }
        text = StringUtils.strip(text);
        return text.replaceAll("( )+", " ");
    }

    /**
     * Passes the element's content through {@link CiteBreakProtector}, using a placeholder table for blank content.
     *
     * @param element table element whose content is rendered
     * @return the transformed content
     */
    public static String renderTableContent(ChapterElement element) {
        final String content = element.getContent();

        return CiteBreakProtector.transformKeepingBreaks(content, BookUtils::placeholderIfBlank);
    }

    /**
     * Blank content becomes a one-cell table holding an error marker, so a missing table is
     * visible in the output instead of rendering as nothing.
     */
    public static String placeholderIfBlank(String content) {
        if (StringUtils.isBlank(content)) {
            return "<table class=\"table column_count_1\"><tbody><tr><td><p><strong>ERROR_BLANK_TABLE</strong></p></td></tr></tbody></table>";
        }
        return content;
    }

    /**
     * Returns chapters whose R_REF_CHAPTER_ID matches the id of a chapter in the given book.
     */
    public static List<Chapter> findChaptersOfBook(Book book) {
        return ModelQueries.findAll(Chapter.class, condition -> {
            condition.addInSubquery("R_REF_CHAPTER_ID", "R_ID", "R_CHAPTER", condition2 -> {
                condition2.addEqual("R_BOOK_ID", book.getId());
            });
        });
    }

    /**
     * When DOMAINS maps the locale's language to a domain, one trailing slash is cut and a leading
     * slash ensured, so domain "d/" and "r/x" give "d/r/x". Without a mapping, a null map or a
     * null locale, AppUtils.toAbsoluteUrl makes the URL.
     */
    private static String toLocalizedUrl(String relativeUrl, Locale locale) {
        JsonObject domains = Preference.DOMAINS.getJsonObject();
        String domain;
        if (domains != null && locale != null && (domain = domains.getString(locale.getLanguage())) != null) {
            if (domain.endsWith("/")) {
                domain = domain.substring(0, domain.length() - 1);
            }
            if (!relativeUrl.startsWith("/")) {
                relativeUrl = "/" + relativeUrl;
            }
            return domain + relativeUrl;
        }
        return AppUtils.toAbsoluteUrl(relativeUrl);
    }

    /**
     * A publishing's link is used as the suffix; without one, blogs and videos use the book id
     * while other books use the holder's source id in the viewer route.
     */
    public static String getBookHolderUrl(BookHolder bookHolder) {
        Book book = bookHolder.getBook();
        String urlSuffix;
        Publishing publishing = bookHolder.getPublishing();
        if (publishing != null) {
            urlSuffix = publishing.getLink();
        } else {
            DocumentType bookType = book.getType();
            if (bookType == DocumentType.BLOG) {
                urlSuffix = "/r/blog/" + book.getId();
            } else if (bookType == DocumentType.VIDEO) {
                urlSuffix = "/r/video/" + book.getId();
            } else {
                urlSuffix = "/r/viewer/book/" + bookHolder.getSourceId();
            }
        }
        return toLocalizedUrl(urlSuffix, book.getLocale());
    }

    public static String getChapterUrl(BookHolder bookHolder, Chapter root) {
        return BookUtils.getBookHolderUrl(bookHolder) + "/" + root.getContextId();
    }

    public static String getClipUrl(BookHolder bookHolder, Clip clip) {
        return BookUtils.getBookHolderUrl(bookHolder) + "/" + clip.getId();
    }

    public static String getWebPageUrl(WebPage webPage) {
        String urlSuffix;
        Publishing publishing = webPage.getPublishing();
        if (publishing == null) {
            urlSuffix = "/r/web_page/load/" + webPage.getId();
        } else {
            urlSuffix = "/" + publishing.getLink();
        }
        return toLocalizedUrl(urlSuffix, webPage.getLocale());
    }

    public static String getForumUrl(Channel channel) {
        String urlSuffix;
        Publishing publishing = channel.getPublishing();
        if (publishing == null) {
            urlSuffix = "/r/forum/most_recent/" + channel.getId();
        } else {
            urlSuffix = "/" + publishing.getLink();
        }
        return toLocalizedUrl(urlSuffix, channel.getLocale());
    }

    public static String getTaskUrl(Channel channel, Task task) {
        return toLocalizedUrl(String.format("/r/forum/view/%s", task.getId()), channel.getLocale());
    }

    public static String getLibraryUrl(Library library) {
        String urlSuffix = library.getLink();
        if (urlSuffix == null) {
            urlSuffix = "/r/library_search/" + library.getId();
        }
        return toLocalizedUrl(urlSuffix, library.getLocale());
    }

    /**
     * Runs the given runnable in a context where the model context contains a {@link Book} object, once for each of
     * the ten book contexts. The previously cached book is restored afterwards.
     *
     * @param runnable the runnable that will be executed within the book context.
     */
    public static void runInBookContext(Runnable runnable) {
        // The inner finally removes each pass's Book even when the runnable throws, so a stray
        // context book never leaks; an exception still ends the remaining passes, and the outer
        // finally restores the earlier book only if one existed.
        Book backupBook = RequestContext.getModel(Book.class);
        try {
            for (int i = 0; i < 10; i++) {
                try {
                    RequestContext.cacheModel(new Book(i));
                    runnable.run();
                } finally {
                    RequestContext.removeModel(Book.class);
                }
            }
        } finally {
            if (backupBook != null) {
                RequestContext.cacheModel(backupBook);
            }
        }
    }

    /**
     * Slashes are removed before lookup, and aliases unknown to ChapterAliasRegistrar return null
     * with no query. A chapter alias is preferred over an element alias. Web-exportable chapters
     * resolve without a user; otherwise a logged-in user must pass either the general access check
     * or, when the reviewer preference is off, the owner or collaborator check.
     */
    public static String findBookIdByAlias(String suppliedAlias) {
        String alias = suppliedAlias.replace("/", "");

        if (!ChapterAliasRegistrar.INSTANCE.isAllowed(alias)) {
            return null;
        }

        Chapter chapter = null;
        List<Chapter> chapters = ModelQueries.findAll(Chapter.class, condition -> {
            condition.addEqual("R_ALIAS", alias);
        });
        if (!chapters.isEmpty()) {
            chapter = chapters.get(0);
        } else {
            List<ChapterElement> elements = ChapterElementHelper.findElementsAcrossBooks(condition -> {
                condition.addEqual("R_ALIAS", alias);
            });
            if (!elements.isEmpty()) {
                chapter = elements.get(0).getChapter();
            }
        }

        if (chapter == null) {
            return null;
        }

        if (chapter.isWebExportable()) {
            return chapter.getStringAttribute("R_BOOK_ID");
        }

        User user = RequestContext.getUser();
        if (user == null) {
            return null;
        }

        Book book = BookUtils.findBookById(chapter.getStringAttribute("R_BOOK_ID"));
        if (book == null) {
            return null;
        }

        if (Preference.ALLOW_REVIEWER_TO_ACCESS_HIDDEN_CHAPTER.isTrue()) {
            if (!book.canAccess(user)) {
                return null;
            }
        } else {
            if (!book.isOwner(user) && !book.isCollaborator(user)) {
                return null;
            }
        }

        return chapter.getStringAttribute("R_BOOK_ID");
    }
}
