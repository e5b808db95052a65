/*
 * Static queries that find Publishing rows by id, book, type or link, plus cache eviction and
 * deletion by book. The methods that return a single publishing take the first row of a query that
 * specifies no order, or return null when nothing matches. The list methods build on one private
 * query on R_BOOK_ID, optionally restricted to public rows.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Returns a publishing for a book.
 * </p>
 */
public final class PublishingLookup {

    public static Publishing findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }

        return ModelQueries.findById(Publishing.class, id);
    }

    /**
     * A public publishing comes first; failing that, an always-present publishing is returned
     * whether or not it is public.
     */
    public static Publishing findPublicOrAlwaysPresentByBookId(String bookId) {
        List<Publishing> list = ModelQueries.findAll(
                Publishing.class,
                condition -> {
                    condition.addEqual("R_BOOK_ID", bookId);
                    condition.addEqual("R_IS_PUBLIC", Boolean.TRUE);
                }
        );
        if (!list.isEmpty()) {
            return list.get(0);
        } else {
            List<Publishing> list2 = ModelQueries.findAll(
                    Publishing.class,
                    condition -> {
                        condition.addEqual("R_BOOK_ID", bookId);
                        condition.addEqual("R_TYPE", PublishingType.ALWAYS_PRESENT);
                    }
            );
            if (!list2.isEmpty()) {
                return list2.get(0);
            } else {
                return null;
            }
        }
    }

    /**
     * With SUPPORT_TAG_PUBLISHING on, only public always-present publishings qualify; otherwise
     * any public publishing of the book does.
     */
    public static Publishing findPrimaryByBookId(String bookId) {
        Condition condition = new Condition();
        condition.addEqual("R_BOOK_ID", bookId);
        condition.addEqual("R_IS_PUBLIC", Boolean.TRUE);
        if (Preference.SUPPORT_TAG_PUBLISHING.isTrue()) {
            condition.addEqual("R_TYPE", PublishingType.ALWAYS_PRESENT);
        }

        List<Publishing> publishings = ModelQueries.findAll(Publishing.class, condition);
        if (!publishings.isEmpty()) {
            return publishings.get(0);
        } else {
            return null;
        }
    }

    /**
     * The book must be non-null, since its id is read directly; the same holds for the other
     * Book-taking methods.
     */
    public static Publishing findStaticByBook(Book book) {
        Condition condition = new Condition();
        condition.addEqual("R_BOOK_ID", book.getId());
        condition.addEqual("R_TYPE", PublishingType.STATIC);
        List<Publishing> list = ModelQueries.findAll(Publishing.class, condition);
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    public static Publishing findVideoByBook(Book book) {
        Condition condition = new Condition();
        condition.addEqual("R_BOOK_ID", book.getId());
        condition.addEqual("R_TYPE", PublishingType.VIDEO);
        List<Publishing> list = ModelQueries.findAll(Publishing.class, condition);
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    public static Publishing findMandalartByBook(Book book) {
        Condition condition = new Condition();
        condition.addEqual("R_BOOK_ID", book.getId());
        condition.addEqual("R_TYPE", PublishingType.MANDALART);
        List<Publishing> list = ModelQueries.findAll(Publishing.class, condition);
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    public static List<Publishing> findPublicByBook(Book book) {
        return findByBookId(book.getId(), true);
    }

    public static List<Publishing> findByBook(Book book, boolean onlyPublic) {
        return findByBookId(book.getId(), onlyPublic);
    }

    public static List<Publishing> findPublicByBookId(String bookId) {
        return findByBookId(bookId, true);
    }

    /**
     * With onlyPublic false, the book id is the only condition.
     */
    private static List<Publishing> findByBookId(String bookId, boolean onlyPublic) {
        return ModelQueries.findAll(
                Publishing.class,
                condition -> {
                    condition.addEqual("R_BOOK_ID", bookId);
                    if (onlyPublic) {
                        condition.addEqual("R_IS_PUBLIC", Boolean.TRUE);
                    }
                }
        );
    }

    /**
     * Every publishing whose target is the given web page.
     */
    public static List<Publishing> findByWebPageId(String webPageId) {
        return findByBookId(webPageId, false);
    }

    /**
     * Blank links and links the registry does not allow return null without touching the database.
     */
    public static Publishing findByLink(String link) {
        if (StringUtils.isBlank(link)) {
            return null;
        } else if (!LinkRegistry.INSTANCE.isAllowed(link)) {
            return null;
        }

        Condition condition = new Condition();
        condition.addEqual("R_LINK", link);

        List<Publishing> list = ModelQueries.findAll(Publishing.class, condition);
        if (!list.isEmpty()) {
            return list.get(0);
        }

        return null;
    }

    public static void evictCache(Publishing publishing) {
        if (publishing != null) {
            String link = publishing.getLink();
            if (StringUtils.isNotBlank(link)) {
                // Wrapping the link in slashes means evicting 'doc' hits cached keys containing
                // '/doc/' but not '/docs/'.
                ResponseCache.evictContaining("/" + link + "/");
            }
            // Entries keyed by the publishing id are evicted even when the link is blank.
            ResponseCache.evictContaining(publishing.getId());
        }
    }

    public static List<Publishing> findAllByBook(Book book) {
        Condition condition = new Condition();
        condition.addEqual("R_BOOK_ID", book.getId());
        return ModelQueries.findAll(Publishing.class, condition);
    }

    /**
     * Sorted by R_TIME_TAG descending, so the newest time tag comes first.
     */
    public static List<Publishing> findTimeTagsByBookId(String bookId) {
        return ModelQueries.findAll(
                Publishing.class,
                condition -> {
                    condition.addEqual("R_BOOK_ID", bookId);
                    condition.addEqual("R_TYPE", PublishingType.TIME_TAG);
                },
                OrderBy.desc("R_TIME_TAG")
        );
    }

    public static void deleteByBookId(String bookId) {
        // Only public publishings are deleted; non-public ones of the book remain.
        findByBookId(bookId, true).forEach(Publishing::delete);
    }

}
