/*
 * Holds per-page conversion state that PageConverter, BookIdCollector and the renderers share.
 * That state is default option values, a cache of BookHolder objects keyed by id, and head, style
 * and script text kept in append order. loadBooks fills the cache in one batch. getBookHolder
 * serves from it, falls back to single lookups, and caches misses as null. collectBookHolders
 * requires setPage to have been called first; it parses the page and lets BookIdCollector fill the
 * cache.
 */
package com.zensario.wp.convert;

import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.BookSnapshot;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.page.WebPage;
import com.zensario.color.ColorType;
import com.zensario.json.JsonObject;
import com.zensario.webpage.WebPageOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * Converter的上下文，用于存放相关信息
 */

public final class PageContext {
    @Getter
    private final ExportType exportType;
    private final String pageId;

    @Getter
    @Setter
    private WebPage page;
    /**
     * Only options with non-null values live here, because setOption removes a key instead of
     * storing null.
     */
    private final Map<WebPageOption, String> options = new HashMap<>();
    /**
     * An id may map to null after a failed lookup, so callers test containsKey rather than the
     * value.
     */
    private final Map<String, BookHolder> bookHolders = new HashMap<>();
    private final StringBuilder head = new StringBuilder();
    private final StringBuilder style = new StringBuilder();
    private final StringBuilder script = new StringBuilder();

    public PageContext() {
        this(ExportType.WEB, null);
    }

    public PageContext(ExportType exportType, String pageId) {
        // Safe before the fields are assigned, because the options map is created by its field
        // initializer, which runs before this body.
        setOption(WebPageOption.COLOR, ColorType.LIGHT_BLUE.toString().toLowerCase());
        this.exportType = exportType;
        this.pageId = pageId;
        setOption(WebPageOption.GAP, "3");
    }

    public final void applyOptions(JsonObject jsonObject) {
        final String tagName = jsonObject.getString("tagName");
        // r-option and r-item objects never receive page-wide defaults.
        if ("r-option".equals(tagName) || "r-item".equals(tagName)) {
            return;
        }
        for (WebPageOption option : WebPageOption.values()) {
            // Values already in the component win. For example, a component with its own gap keeps
            // it, and only the missing keys are filled from this map.
            if (!jsonObject.hasKey(option.key) && options.containsKey(option)) {
                jsonObject.putString(option.key, options.get(option));
            }
        }
    }

    public final String getOption(WebPageOption key) {
        return options.get(key);
    }

    public final void setOption(WebPageOption key, String value) {
        if (value == null) {
            options.remove(key);
        } else {
            options.put(key, value);
        }
    }

    public final void loadBooks(Set<String> ids) {
        final BookSnapshot snapshot = new BookSnapshot();
        snapshot.addIds(ids);
        snapshot.load();

        // Only books the snapshot actually loaded get a holder. A requested id that did not load
        // gets no entry, so getBookHolder later tries a single lookup for it.
        snapshot.getBooks().forEach(book -> {
            String id = book.getId();
            bookHolders.put(id, snapshot.createHolder(id, exportType));
        });
    }

    public final BookHolder getBookHolder(String id) {
        // containsKey lets a cached null be returned without repeating the lookup.
        if (bookHolders.containsKey(id)) {
            return bookHolders.get(id);
        }

        BookHolder holder = null;

        Book book = BookUtils.findBookById(id);
        // The literal "#id" stands for the page itself. It is resolved through pageId only when no
        // book has that id and a pageId was given.
        if (book == null && pageId != null && id.equals("#id")) {
            book = BookUtils.findBookById(pageId);
        }

        if (book != null) {
            holder = new BookHolder(book, PublishingLookup.findPrimaryByBookId(book.getId()), exportType);
        }

        // Misses are cached as null too, so a missing id is looked up only once.
        bookHolders.put(id, holder);
        return holder;
    }

    public final BookHolder getBookHolder(Book book) {
        String id = book.getId();

        // The cache is keyed by book id, so an existing entry is returned even if it was built
        // from another Book object, or is a cached null.
        if (bookHolders.containsKey(id)) {
            return bookHolders.get(id);
        }

        BookHolder holder = new BookHolder(book, PublishingLookup.findPrimaryByBookId(book.getId()), exportType);

        bookHolders.put(id, holder);
        return holder;
    }

    public final boolean hasHead() {
        return head.length() > 0;
    }

    public final String getHead() {
        return head.toString();
    }

    public final void appendHead(String content) {
        // The newline goes only between pieces, so appending "a" then "b" gives "a\nb".
        if (head.length() > 0) {
            head.append("\n");
        }
        head.append(content);
    }

    public final boolean hasStyle() {
        return style.length() > 0;
    }

    public final String getStyle() {
        return style.toString();
    }

    public final void appendStyle(String content) {
        if (style.length() > 0) {
            style.append("\n");
        }
        style.append(content);
    }

    public final boolean hasScript() {
        return script.length() > 0;
    }

    public final String getScript() {
        return script.toString();
    }

    public final void appendScript(String content) {
        if (script.length() > 0) {
            script.append("\n");
        }
        script.append(content);
    }

    /**
     * 收集该页面所引用的BookHolder列表
     *
     * @return 该页面所引用的BookHolder列表
     */
    public final List<BookHolder> collectBookHolders() {
        String html = page.getHtml();
        if (StringUtils.isBlank(html)) {
            return Collections.emptyList();
        }
        final Node root = new HtmlParser(html).parseAndClean(true);
        if (root == null) {
            return Collections.emptyList();
        }
        final List<Node> nodes = root.getChildren();
        // The collector fills the cache through loadBooks. The result lists every cached holder,
        // including any cached before this call.
        new BookIdCollector(this, nodes);
        return new ArrayList<>(bookHolders.values());
    }

}
