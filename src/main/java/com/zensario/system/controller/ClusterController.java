/*
 * Applies cache and registry updates announced by another clustered instance to the in-memory
 * state of this instance. A single entry point turns an event name into an EventType and
 * dispatches on it through an if-else chain. Each branch reloads, clears or adjusts one in-memory
 * structure using fields read from the JSON payload. Branches that need a record look it up by id
 * first and skip their work silently when the lookup returns null. Every call that completes
 * returns the same acknowledgement, whichever branch ran and even if none matched.
 */
package com.zensario.system.controller;

import com.zensario.ai.chatbot.TerminologyRules;
import com.zensario.ai.chatbot.VectorSearchCache;
import com.zensario.analytics.domain.VisitCache;
import com.zensario.api.domain.ApiKeyManager;
import com.zensario.api.domain.LabelManager;
import com.zensario.app.domain.AccessProfileCache;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.GroupService;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.book.BookUtils;
import com.zensario.book.ChapterAliasRegistrar;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookCache;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.LinkRegistry;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.RouterRegistry;
import com.zensario.book.domain.navigation.BookChangeEvent;
import com.zensario.book.domain.navigation.BookRemoveEvent;
import com.zensario.book.domain.navigation.BookStructureChangeEvent;
import com.zensario.book.domain.navigation.ChapterChangeEvent;
import com.zensario.book.domain.navigation.ChapterTitleChangeEvent;
import com.zensario.book.domain.navigation.NavigationEvent;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.book.domain.navigation.PublishingRemoveEvent;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.crawler.CrawlerDetector;
import com.zensario.font.FontFile;
import com.zensario.font.FontRegistry;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.theme.UserStyleTypes;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Synchronize application cache status between the clustered instances
 *
 */
public class ClusterController extends BaseController {
    /**
     * Used only to warn when a file-based event arrives without its file parameter.
     */
    private static final Logger LOGGER = Logger.getLogger(ClusterController.class.getName());

    /**
     * Receives one cluster event as a name plus a JSON payload, and answers with a fixed
     * acknowledgement once the matching branch has run.
     */
    @AccessControl2(allowAnonymous = true)
    public JsonObject synchronize(String eventName, final JsonObject object) {
        // Enum valueOf throws on a name that is not a constant, or on null, so an unknown event
        // changes nothing and no acknowledgement is returned.
        EventType type = EventType.valueOf(eventName);

        if (type == EventType.CACHE_CLEAR) {
            JsonObject o = object;

            // With a key, only matching response entries are evicted, and the boolean contain
            // field chooses which eviction runs: {"key":"x","contain":true} goes to
            // evictContainingKey, while {"key":"x"} goes to evictKey.
            if (o.hasKey("key")) {
                String key = o.getString("key");

                if (o.isTrue("contain")) {
                    ResponseCache.evictContainingKey(key, false);
                } else {
                    ResponseCache.evictKey(key, false);
                }
            } else {
                // A payload with no key field empties the whole response cache.
                ResponseCache.clearAll(false);
            }
        } else if (type == EventType.CACHE_OBJECT_CLEAR) {
            NavigatorCache.INSTANCE.clear();
        } else if (type == EventType.CRAWLER_PATTERN_UPDATE) {
            CrawlerDetector.reloadPatterns();
        } else if (type == EventType.FONT_REMOVE) {
            FontRegistry.getInstance().unregister(object.getString("id"));
        } else if (type == EventType.FONT_UPLOAD) {
            String filename = object.getString("file");

            if (StringUtils.isNotBlank(filename)) {
                // getName keeps only the last path element, so the font is always resolved
                // directly inside the font directory; for example "../../tmp/a.ttf" becomes
                // "a.ttf".
                File file = new File(Preference.FONT_DIR.getDirectory(), new File(filename).getName());

                // A font file that is not present locally is ignored without a warning.
                if (file.exists()) {
                    FontFile.create(file).upload();
                }
            } else {
                LOGGER.log(Level.WARNING, type + ": required parameter(file) is missing");
            }
        } else if (type == EventType.GLOSSARY_REFRESH) {
            GlossaryCache.getInstance().reload();
        } else if (type == EventType.I18N_REFRESH) {
            I18n.reload();
        } else if (type == EventType.LABEL_REFRESH) {
            LabelManager.getInstance().reload();
        } else if (type == EventType.NAVIGATOR_EVENT) {
            JsonObject o = object;
            // Stays null for an unrecognised type value or a failed lookup, and in that case
            // nothing is published.
            NavigationEvent event = null;
            String t = o.getString("type");

            if ("BOOK_CHANGE".equals(t)) {
                Book book;

                if ((book = BookUtils.findBookById(o.getString("bookId"))) != null) {
                    event = new BookChangeEvent(book);
                }
            } else if ("BOOK_REMOVE".equals(t)) {
                Book book;

                if ((book = BookUtils.findBookById(o.getString("bookId"))) != null) {
                    event = new BookRemoveEvent(book);
                }
            } else if ("BOOK_STRUCTURE_CHANGE".equals(t)) {
                // Built from the raw id with no lookup, so this event is published even when the
                // book is unknown on this instance.
                event = new BookStructureChangeEvent(o.getString("bookId"));
            } else if ("CHAPTER_CHANGE".equals(t)) {
                Chapter chapter;

                if ((chapter = Chapter.findById(o.getString("chapterId"))) != null) {
                    event = new ChapterChangeEvent(chapter);
                }
            } else if ("CHAPTER_TITLE_CHANGE".equals(t)) {
                Book book = BookUtils.findBookById(o.getString("bookId"));
                Chapter chapter = Chapter.findById(o.getString("chapterId"));

                // Both records must resolve; if either lookup returns null, no event is built.
                if ((book != null) && (chapter != null)) {
                    event = new ChapterTitleChangeEvent(book, chapter);
                }
            } else if ("PUBLISHING_REMOVE".equals(t)) {
                Publishing publishing;

                if ((publishing = PublishingLookup.findById(o.getString("publishingId"))) != null) {
                    event = new PublishingRemoveEvent(publishing);
                }
            }

            if (event != null) {
                // Passes false as the trailing flag, as the other cache and registry calls in this
                // method do.
                NavigatorCache.publishEvent(event, false);
            }
        } else if (type == EventType.PREFERENCE_REFRESH) {
            Preference.load();
        } else if (type == EventType.ROUTER_REFRESH) {
            RouterRegistry.INSTANCE.reset();
        } else if (type == EventType.USER_DELETE) {
            // Removal is keyed by the userid field, whereas persisting reads the id field.
            Users.removeUser(object.getString("userid"));
        } else if (type == EventType.USER_PERSIST) {
            User user;

            // The record is reloaded from the store and cached under its own userid rather than
            // under the payload id; an id the store does not find leaves the user map untouched.
            if ((user = ModelQueries.findById(User.class, object.getString("id"))) != null) {
                Users.putUser(user.getUserid(), user);
            }
        } else if (type == EventType.USER_STYLE_TYPE_CHANGE) {
            UserStyleTypes.reload();
        } else if (type == EventType.ACCESS_PROFILE_CHANGED) {
            AccessProfileCache.getInstance().applyChange(object);
        } else if (type == EventType.BOOK_EMBEDDED) {
            VectorSearchCache.getInstance().evict(object.getString("id"));
        } else if ((type == EventType.BOOK_CREATE) || (type == EventType.BOOK_UPDATE) || (type == EventType.BOOK_DELETE)) {
            BookCache.getInstance().updateBook(type, object.getString("id"));
        } else if (type == EventType.GROUP_CHANGE) {
            GroupService.clearGroupCache();
        } else if (type == EventType.VISIT_JSON_FILE_CREATED) {
            String filename = object.getString("file");

            if (StringUtils.isNotBlank(filename)) {
                // Unlike the font branch, the name is used as given, so a relative name resolves
                // against the working directory. Normalising removes ".." segments before the
                // comparison, and Path.startsWith matches whole name elements rather than a string
                // prefix, so "visit/../x.json" falls outside the folder and is skipped.
                File file = new File(filename);

                // Only a day file inside the visit folder, where the exporter writes it, is read.
                if (file.toPath().toAbsolutePath().normalize().startsWith(Preference.DB_DIR.getDirectory("visit", false).toPath().toAbsolutePath().normalize())) {
                    // A file that falls outside the visit folder is dropped without a warning.
                    VisitCache.initialize(file);
                }
            } else {
                LOGGER.log(Level.WARNING, type + ": required parameter(file) is missing");
            }
        } else if (type == EventType.API_KEY_REFRESH) {
            ApiKeyManager.INSTANCE.reload();
        } else if (type == EventType.TERMINOLOGY_RULE_REFRESH) {
            TerminologyRules.invalidate(false);
        } else if (type == EventType.PUBLISHING_LINK_ADD) {
            // The link and alias branches differ only in registry and key field, and each passes
            // false as the trailing flag.
            LinkRegistry.INSTANCE.addKeyNotifying(object.getString("link"), false);
        } else if (type == EventType.PUBLISHING_LINK_REMOVE) {
            LinkRegistry.INSTANCE.removeKeyNotifying(object.getString("link"), false);
        } else if (type == EventType.CHAPTER_ALIAS_ADD) {
            ChapterAliasRegistrar.INSTANCE.addKeyNotifying(object.getString("alias"), false);
        } else if (type == EventType.CHAPTER_ALIAS_REMOVE) {
            ChapterAliasRegistrar.INSTANCE.removeKeyNotifying(object.getString("alias"), false);
        }

        // The reply is always {"synchronized": true}, including when no branch matched or a lookup
        // found nothing.
        JsonObject response;

        (response = new JsonObject()).putBoolean("synchronized", true);

        return response;
    }
}
