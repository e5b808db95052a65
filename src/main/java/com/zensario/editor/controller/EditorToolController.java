/*
 * Supplies the editor's lookup data as JSON: abbreviations, the creator's glossaries, the link
 * types offered, special characters, video clips grouped by video book, and web pages grouped by
 * project. It also handles one write, renaming a chapter. Each endpoint builds its result on its
 * own from caches, queries or fixed lists, and no state is shared between calls. Every endpoint
 * except the special-character list requires the WRITER role, and updateTitle also checks book
 * ownership or collaboration.
 */
package com.zensario.editor.controller;

import com.zensario.api.domain.ProjectTreeBuilder;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.domain.HtmlEntity;
import com.zensario.book.domain.navigation.ChapterTitleChangeEvent;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.book.glossary.Abbreviation;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.project.ProjectType;
import com.zensario.util.AppUtils;
import com.zensario.video.domain.VideoBook;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class EditorToolController extends BaseController {

    @AccessControl2(roles = Role.WRITER)
    public JsonArray getAbbreviations() {
        return JsonConverter.toJsonArray(Abbreviation.findAll());
    }

    @AccessControl2(roles = Role.WRITER)
    public JsonArray getGlossaries(User creator) {
        // The glossaries are sorted in place by their natural order before conversion.
        List glossaries = GlossaryCache.getInstance().getGlossariesFor(creator);
        Collections.sort(glossaries);
        return JsonConverter.toJsonArray(glossaries);
    }

    @AccessControl2(roles = Role.WRITER)
    public JsonArray getLinkTypes(User user) {
        // "doc", "url" and "email" are always offered, with names translated for the current
        // locale.
        return JsonConverter.buildArray(array -> {
            array.addObject(object -> {
                object.putString("id", "doc");
                object.putString("name", I18n.translate("label.document"));
            });
            array.addObject(object -> {
                object.putString("id", "url");
                object.putString("name", I18n.translate("label.web"));
            });
            array.addObject(object -> {
                object.putString("id", "email");
                object.putString("name", I18n.translate("label.email"));
            });
            // The "file" link type is offered when the application is not in service mode, or to
            // admins in any mode.
            if (!AppUtils.isServiceMode() || user.isAdmin()) {
                array.addObject(object -> {
                    object.putString("id", "file");
                    object.putString("name", I18n.translate("label.file"));
                });
            }
        });
    }

    /**
     * The only endpoint here open to anonymous users.
     */
    @AccessControl2(allowAnonymous = true)
    public JsonArray getSpecialCharacters() {
        return HtmlEntity.toJsonArray();
    }

    @AccessControl2(roles = Role.WRITER)
    public JsonArray getVideoClips(User user) {
        return JsonConverter.buildArray(array -> {
            List<Book> videoBooks = BookUtils.listBooksForUserByType(user, DocumentType.VIDEO);

            videoBooks.forEach(videoBook -> {
                array.addObject(object -> {
                    object.putString("id", videoBook.getId());
                    // Titles are shown as plain text with markdown removed.
                    object.putString("name", videoBook.formatTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.REMOVE_MD}));
                    object.putValue("children", JsonConverter.toJsonArray(
                            new VideoBook(videoBook).getClips().stream()
                                    .filter(clip -> {
                                        // Group entries are filtered out, so each video book's
                                        // children are only its non-group clips.
                                        if (clip.isGroup()) {
                                            return false;
                                        }
                                        return true;
                                    })
                                    .collect(Collectors.toList())));
                });
            });
        });
    }

    @AccessControl2(roles = Role.WRITER)
    public JsonArray getHtmlModules(User user) {
        ProjectTreeBuilder tree = new ProjectTreeBuilder();
        // The project tree holds web page projects, and each node's "children" is filled with its
        // pages below.
        JsonArray projectArray = tree.toJsonTree(user, ProjectType.WEB_PAGE);

        projectArray.forEachObject(object -> {
            String projectId = object.getString("id");

            // The "root" node gets pages that belong to no project, serialised in SIMPLE mode.
            // Every other node gets the pages of the project with its id. Both queries keep only
            // PAGE entries and sort them by name ascending.
            if ("root".equals(projectId)) {
                List<WebPage> pages = ModelQueries.findAll(WebPage.class,
                        conditions -> {
                            conditions.addIsNull("R_PROJECT_ID");
                            conditions.addEqual("R_TYPE", WebPageType.PAGE);
                        }, OrderBy.asc("R_NAME"));

                object.putValue("children", JsonConverter.toJsonArrayWithMode(pages, JsonMode.SIMPLE));
            } else {
                JsonArray children = ModelQueries.toJsonArray(WebPage.class,
                        conditions -> {
                            conditions.addEqual("R_PROJECT_ID", projectId);
                            conditions.addEqual("R_TYPE", WebPageType.PAGE);
                        }, OrderBy.asc("R_NAME"));
                object.putValue("children", children);
            }
        });

        return projectArray;
    }

    @Transactional
    @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public void updateTitle(Chapter chapter, JsonObject form) {
        String title = form.getString("title");
        // A blank or missing title leaves the chapter unchanged, and nothing is published.
        if (StringUtils.isNotBlank(title)) {
            chapter.setTitle(title);
            chapter.save();

            // The book may be absent from the request context. In that case only the chapter is
            // renamed and no event is published.
            Book book = RequestContext.getModel(Book.class);
            if (book != null) {
                // For articles the book title follows the chapter title, so the two stay equal.
                if (book.isArticle()) {
                    book.setTitle(chapter.getTitle());
                    book.save();
                }
                // Tells the navigator cache that this chapter's title changed.
                NavigatorCache.INSTANCE.publish(new ChapterTitleChangeEvent(book, chapter));
            }
        }
    }
}
