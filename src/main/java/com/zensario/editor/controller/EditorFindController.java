/*
 * Implements find, replace and replace-all across a chapter's elements for the editor. Each method
 * builds a Finder from the request text and flags and handles image captions stored in the config
 * object, and the content of tables and non-object elements. Other object elements are left
 * unchanged. Complex query text goes through SearchQuery instead of Finder alone. find only
 * highlights in memory and renders, while replace and replaceAll hold the chapter's editor lock,
 * save the replaced text, refresh the chapter content and push a history command. Each method
 * closes the NumberingContext in a finally block.
 */
package com.zensario.editor.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.ChapterSearch;
import com.zensario.book.editor.Finder;
import com.zensario.book.editor.SearchQuery;
import com.zensario.book.editor.history.HistoryRegistry;
import com.zensario.book.editor.history.ReplaceAllCommand;
import com.zensario.book.editor.history.ReplaceCommand;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.theme.numbering.NumberingContext;

public class EditorFindController extends BaseController {

    @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public JsonObject find(String id, JsonObject params) {
        Chapter chapter = Chapter.findById(id);

        try {
            String text = params.getString("text");
            JsonObject data = new JsonObject();
            // Highlights are applied to the loaded elements in memory only; no save call is made
            // in this method, so the stored content stays unmarked.
            Finder finder = new Finder(text, params.isTrue("caseSensitive"));
            StringBuilder html = new StringBuilder();

            for (ChapterElement element : chapter.getElements()) {
                if (element.isImage()) {
                    JsonObject config = element.getConfigObject();

                    if (config.hasKey("caption")) {
                        config.putString("caption", finder.highlight(config.getString("caption")).toString());
                        element.setConfigObject(config);
                    }
                } else if (element.isTable() || !element.isObject()) {
                    // Complex query text is handled by SearchQuery; plain text is handled by
                    // Finder alone.
                    if (SearchQuery.isComplex(text)) {
                        element.setContent(new SearchQuery(finder, element.getContent()).highlightAll());
                    } else {
                        element.setContent(finder.highlight(element.getContent()).toString());
                    }
                }

                // Clears the code language on the in-memory element before rendering; no save
                // follows.
                if (element.isCode()) {
                    element.setConfig("code_language", null);
                }

                html.append(RendererFactory.create(element).toEditHtml());
            }

            data.putString("html", html.toString());

            // findInAllChapters adds a per-chapter result list, which is omitted when the search
            // gives no array. clearUndoManager is only honoured when the all-chapters search is
            // off.
            if (params.isTrue("findInAllChapters")) {
                ChapterSearch search = new ChapterSearch(finder, chapter);
                JsonArray array = search.search().toJson();

                if (array != null) {
                    data.putValue("chapters", array);
                }
            } else if (params.isTrue("clearUndoManager")) {
                HistoryRegistry.getInstance().clear(request);
            }

            return data;

        } finally {
            NumberingContext.closeContext();
        }
    }

    @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    @Transactional
    public JsonObject replace(ChapterElement element, JsonObject params) {
        String text = params.getString("text");
        String replaceWith = params.getString("replaceWith");
        // index selects which occurrence to replace, as counted by the Finder or the SearchQuery.
        int index = params.getInt("index");
        Finder finder = new Finder(text, params.isTrue("caseSensitive"), params.isTrue("changePostposition"));

        try {
            EditorLockRegistry.runWithLock(RequestContext.requireModel(Chapter.class), () -> {
                // Stays null when nothing was eligible, such as an image without a caption or a
                // non-table object element; the ReplaceCommand is still pushed with it.
                String oldContent = null;

                if (element.isImage()) {
                    JsonObject config = element.getConfigObject();

                    if (config.hasKey("caption")) {
                        oldContent = config.getString("caption");
                        String newContent = finder.replaceOccurrence(oldContent, replaceWith, index).toString();
                        config.putString("caption", newContent);
                        element.setConfigObject(config);
                        // The save comes before the highlight is put back in. The stored caption
                        // therefore holds the replaced text without highlight markup, while the
                        // returned HTML shows the highlights.
                        element.save();
                        config.putString("caption", finder.highlight(newContent).toString());
                        element.setConfigObject(config);
                    }
                } else if (element.isTable() || !element.isObject()) {
                    String content = oldContent = element.getContent();

                    if (SearchQuery.isComplex(text)) {
                        SearchQuery query = new SearchQuery(finder, content);
                        String newContent = query.replaceNth(replaceWith, index);

                        element.setContent(newContent);
                        element.save();
                        // Same pattern as the caption: save the plain replacement, then highlight
                        // the in-memory copy for the response.
                        element.setContent(new SearchQuery(finder, newContent).highlightAll());
                    } else {
                        String newContent = finder.replaceOccurrence(content, replaceWith, index).toString();

                        element.setContent(newContent);
                        element.save();
                        element.setContent(finder.highlight(newContent).toString());
                    }
                }

                // Refreshes the chapter content after the save, then records the old content for
                // the history.
                element.getChapter().updateContent();
                HistoryRegistry.getInstance().push(new ReplaceCommand(element, oldContent), request);

                // Done after this method's save call, so only the rendered HTML lacks the code
                // language.
                if (element.isCode()) {
                    element.setConfig("code_language", null);
                }
            });

            // Rendered outside the lock from the element as the lambda left it, with highlights
            // included.
            return JsonConverter.buildObject(obj -> obj.putString("html", RendererFactory.create(element).toEditHtml()));

        } finally {
            NumberingContext.closeContext();
        }
    }

    @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    @Transactional
    public JsonObject replaceAll(String id, JsonObject params) {
        Chapter chapter = Chapter.findById(id);
        String text = params.getString("text");
        String replaceWith = params.getString("replaceWith");
        Finder finder = new Finder(text, params.isTrue("caseSensitive"), params.isTrue("changePostposition"));

        try {
            StringBuilder html = new StringBuilder();

            EditorLockRegistry.runWithLock(chapter, () -> {
                // Collects only the elements that actually changed, each with its text from before
                // the replacement.
                ReplaceAllCommand command = new ReplaceAllCommand();

                for (ChapterElement element : chapter.getElements()) {
                    if (element.isImage()) {
                        JsonObject config = element.getConfigObject();

                        if (config.hasKey("caption")) {
                            String caption = config.getString("caption");
                            String newContent = finder.replaceAll(caption, replaceWith).toString();

                            // getMatchCount reflects the replaceAll call just made, so captions
                            // without a match are neither saved nor recorded.
                            if (finder.getMatchCount() > 0) {
                                config.putString("caption", newContent);
                                element.setConfigObject(config);
                                element.save();

                                // The caption branch, like the text branches, passes the old
                                // content to the command.
                                command.addElement(element, caption);
                            }
                        }
                    } else if (element.isTable() || !element.isObject()) {
                        String oldContent = element.getContent();

                        if (SearchQuery.isComplex(text)) {
                            SearchQuery query = new SearchQuery(finder, oldContent);
                            String newContent = query.replaceWith(replaceWith);

                            // The new content is set even without a match, but it is saved and
                            // recorded only when the query matched.
                            element.setContent(newContent);

                            if (query.getMatchCount() > 0) {
                                element.save();
                                command.addElement(element, oldContent);
                            }
                        } else {
                            String newContent = finder.replaceAll(oldContent, replaceWith).toString();

                            element.setContent(newContent);

                            if (finder.getMatchCount() > 0) {
                                element.save();
                                command.addElement(element, oldContent);
                            }
                        }
                    }

                    // Cleared in memory after any save, so it affects only the rendered HTML.
                    if (element.isCode()) {
                        element.setConfig("code_language", null);
                    }

                    // Every element is rendered, changed or not, so the response covers the whole
                    // chapter.
                    html.append(RendererFactory.create(element).toEditHtml());
                }

                // Runs once after the loop; the command is pushed even when no element matched.
                chapter.updateContent();
                HistoryRegistry.getInstance().push(command, request);
            });

            return JsonConverter.buildObject(obj -> obj.putString("html", html.toString()));

        } finally {
            NumberingContext.closeContext();
        }
    }

}
