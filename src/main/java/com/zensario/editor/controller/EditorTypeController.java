/*
 * Changes the style of chapter elements for the editor and records each change so it can be
 * undone. update walks the posted groups while holding the chapter's lock. For a line-breakable
 * target style it merges each group into its first element; for other styles it restyles each
 * element on its own, splitting multi-line content into one element per non-blank line. Every
 * edited element is rendered to edit HTML and collected by id in a JsonPairBuilder, which becomes
 * the response, and each group's before and after states go into a MultiUpdateCommand pushed to
 * the history. updateHeadingType moves headings one level up or down, stopping at the outer
 * levels.
 */
package com.zensario.editor.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.history.HistoryRegistry;
import com.zensario.book.editor.history.MultiUpdateCommand;
import com.zensario.editor.support.JsonPairBuilder;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.task.domain.Todo;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This controller class updates the style types of CHAPTER_ELEMENT objects.
 */
public class EditorTypeController extends BaseController {

    /**
     * Holds the undo/redo command of the update call in progress; it is replaced at the start of
     * each call and filled from inside the lambdas below, which cannot reassign a captured local.
     */
    private MultiUpdateCommand chapterEditor;

    /**
     * Restyles the elements listed in parameter.groups to styleName; each group has previousId and
     * nextId, the neighbours around it, and an ids array. Throws INVALID_PARAMETER without groups,
     * ELEMENT_REMOVED when an id no longer resolves, and IllegalArgumentException for an element
     * of another chapter.
     */
    @AccessControl2(roles = {Role.WRITER}, handler = EditorChapterElementAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    @Transactional
    public JsonObject update(String styleName, JsonObject parameter) {
        chapterEditor = new MultiUpdateCommand();
        JsonArray j_groups = parameter.getArray("groups");

        // Checked before the lock is taken, so a request without groups fails without waiting on
        // other edits of the chapter.
        if (j_groups == null) {
            throw ErrorType.INVALID_PARAMETER.newExceptionWithMessage("groups is required");
        }

        JsonPairBuilder pb = new JsonPairBuilder();
        final Chapter chapter;
        // chapter is assigned inside the argument so the final local is set once, captured by the
        // lambdas and still usable after the lock is released.
        EditorLockRegistry.runWithLock((chapter = RequestContext.requireModel(Chapter.class)), () -> {
            StyleType style = StyleType.get(styleName);

            j_groups.forEachObject((j_group) -> {
                // Each group becomes its own step in the command, anchored by the ids of the
                // elements around it.
                chapterEditor.startGroup(j_group.getString("previousId"), j_group.getString("nextId"));

                List<ChapterElement> elements = new ArrayList<>();

                j_group.forEachString("ids", (id) -> {
                    ChapterElement element;
                    // The whole id list is resolved and checked before any element changes, so a
                    // missing or foreign id aborts the group before it is modified.
                    if ((element = ChapterElementHelper.findElement(id)) == null) {
                        throw ErrorType.ELEMENT_REMOVED.newException();
                    }

                    if (chapter.isOwnedBy(element)) {
                        elements.add(element);
                        // The undo copy is registered before any edit in this group, so it
                        // reflects the element as it was.
                        chapterEditor.addUndoElement(ChapterElementHelper.findElement(id));
                    } else {
                        throw new IllegalArgumentException();
                    }
                });

                // change line breakable style
                if (style.lineBreakable()) {
                    // The first element survives and takes the joined text; each later element
                    // adds its text after a newline and is deleted. Example: A "x", B "y", C "z"
                    // leave A holding "x\ny\nz", with B and C removed.
                    ChapterElement updateElement = null;
                    StringBuilder content = new StringBuilder();
                    for (ChapterElement element : elements) {
                        if (updateElement == null) {
                            updateElement = element;
                            content.append(contentForStyle(element, style));
                        } else {
                            content.append("\n").append(contentForStyle(element, style));
                            element.delete();
                        }
                    }

                    if (updateElement != null) {
                        // List styles turn the joined lines into list form; other line-breakable
                        // styles keep plain newline-separated text.
                        if (style == StyleType.ORDERED_LIST) {
                            updateElement.setContent(BookUtils.toOrderedList(content.toString()));
                        } else if (style == StyleType.UNORDERED_LIST) {
                            updateElement.setContent(BookUtils.toUnorderedList(content.toString()));
                        } else {
                            updateElement.setContent(content.toString());
                        }

                        if (style == StyleType.PROOFREADING && updateElement.getStyleType() != StyleType.PROOFREADING) {
                            // make todo
                            Todo.createOrUpdateForElement(updateElement);
                        }

                        updateElement.setStyleType(style);
                        updateElement.save();
                        // Only the surviving element is reported; the deleted ones get no entry in
                        // the response.
                        pb.add(updateElement.getId(), RendererFactory.create(updateElement).toEditHtml());

                        chapterEditor.addRedoElement(updateElement);
                    }
                } // change individually
                else {
                    // Used as the following neighbour of the group's last element when its content
                    // is split.
                    String nextId = j_group.getString("nextId");

                    int size = elements.size();
                    for (int i = 0; i < size; i++) {
                        ChapterElement element = elements.get(i);

                        // Splitting happens only when the text has a newline and the element's
                        // current style is line-breakable; otherwise only the style changes.
                        if (element.getContent().contains("\n") && element.getStyleType().lineBreakable()) {
                            boolean orderedList = element.isOrderedList();
                            boolean unorderedList = element.isUnorderedList();

                            String prev = null;
                            // New pieces are placed before the next element of the group, or
                            // before the group's nextId for the last one, so they stay ahead of
                            // whatever followed this element.
                            String next = i < size - 1 ? elements.get(i + 1).getId() : nextId;

                            // Example: an ordered list "1. a\n\n2. b" yields two non-blank lines
                            // with markers stripped; the first reuses the element, the second
                            // becomes a new element after it. If every line is blank, the element
                            // is left untouched and gets no output or redo entry.
                            for (String line : element.getContent().split("\n")) {

                                // blank lines are dropped
                                if (StringUtils.isBlank(line)) {
                                    continue;
                                }

                                if (orderedList) {
                                    line = BookUtils.stripListMarkers(line, true);
                                } else if (unorderedList) {
                                    line = BookUtils.stripListMarkers(line, false);
                                }

                                // The first non-blank line reuses the original element, which
                                // keeps its id; for USER_STYLE the raw styleName is stored as the
                                // type.
                                if (prev == null) {
                                    if (style == StyleType.USER_STYLE) {
                                        element.setType(styleName);
                                    } else {
                                        element.setStyleType(style);
                                    }
                                    element.setContent(line);
                                    element.save();
                                    pb.add(element.getId(), RendererFactory.create(element).toEditHtml());
                                    prev = element.getId();

                                    chapterEditor.addRedoElement(element);
                                } else {
                                    // The new piece takes the original's chapter id so it belongs
                                    // to the same chapter.
                                    ChapterElement newElement = new ChapterElement();
                                    newElement.setAttribute("R_CHAPTER_ID", element.getAttribute("R_CHAPTER_ID"));
                                    if (style == StyleType.USER_STYLE) {
                                        newElement.setType(styleName);
                                    } else {
                                        newElement.setStyleType(style);
                                    }
                                    newElement.setContent(line);
                                    // prev advances to each new piece, so the next piece is linked
                                    // after it and the lines keep their order.
                                    newElement.recordChange(prev, next, false);
                                    prev = newElement.getId();
                                    // The output of every new piece is added under the original
                                    // element's id, so that key lists all the pieces in order.
                                    pb.add(element.getId(), RendererFactory.create(newElement).toEditHtml());

                                    chapterEditor.addRedoElement(newElement);
                                }
                            }
                        } else {
                            // Single-line or non-breakable content keeps its text and only gets
                            // the new style or type.
                            if (style == StyleType.USER_STYLE) {
                                element.setType(styleName);
                            } else {
                                element.setStyleType(style);
                            }

                            element.save();
                            pb.add(element.getId(), RendererFactory.create(element).toEditHtml());

                            chapterEditor.addRedoElement(element);
                        }
                    }
                }
            });

            // Pushed while the lock is still held and only after every group has been processed;
            // an exception in any group skips the push.
            HistoryRegistry.getInstance().push(chapterEditor, request);
        });

        // Refreshes the chapter after the lock is released, whereas updateHeadingType refreshes it
        // while holding the lock.
        chapter.updateContent();
        return pb.getJson();
    }

    /**
     * Returns an element's text ready for the target style. List text is kept when the list kind
     * matches, has its markers swapped when switching between ordered and unordered, and goes
     * through convertListMarkers for any other target. Non-list text is returned unchanged.
     */
    private static String contentForStyle(ChapterElement element, StyleType toType) {
        String itemContent = element.getContent();

        if (element.isOrderedList()) {
            if (toType == StyleType.ORDERED_LIST) {
                return itemContent;
            } else if (toType == StyleType.UNORDERED_LIST) {
                return BookUtils.swapListMarkers(itemContent, false);
            } else {
                return BookUtils.convertListMarkers(itemContent, true);
            }
        } else if (element.isUnorderedList()) {
            if (toType == StyleType.ORDERED_LIST) {
                return BookUtils.swapListMarkers(itemContent, true);
            } else if (toType == StyleType.UNORDERED_LIST) {
                return itemContent;
            } else {
                return BookUtils.convertListMarkers(itemContent, false);
            }
        }

        return element.getContent();
    }

    /**
     * Moves each heading named in id by one level: upgrade turns HEADINGn into HEADINGn+1,
     * otherwise HEADINGn-1, with HEADING1 and HEADING5 as the limits. Example: HEADING2 with
     * upgrade true becomes HEADING3. Unknown ids and non-headings are skipped, foreign elements
     * throw, and nothing is pushed to the history.
     */
    @AccessControl2(roles = {Role.WRITER}, handler = EditorChapterElementAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    @Transactional
    public JsonObject updateHeadingType(JsonObject parameter, boolean upgrade) {
        Chapter chapter = RequestContext.requireModel(Chapter.class);
        JsonPairBuilder pb = new JsonPairBuilder();
        EditorLockRegistry.runWithLock(chapter, () -> {
            parameter.forEachString("id", (id) -> {
                ChapterElement element;
                if ((element = ChapterElementHelper.findElement(id)) != null) {
                    if (!element.isHeading()) {
                        // not a heading: left unchanged
                    } else if (chapter.isForeignElement(element)) {
                        throw new IllegalArgumentException();
                    } else {
                        StyleType type = element.getStyleType();
                        switch (type) {
                            case HEADING1:
                                if (upgrade) {
                                    type = StyleType.HEADING2;
                                }
                                break;
                            case HEADING2:
                                type = upgrade ? StyleType.HEADING3 : StyleType.HEADING1;
                                break;
                            case HEADING3:
                                type = upgrade ? StyleType.HEADING4 : StyleType.HEADING2;
                                break;
                            case HEADING4:
                                type = upgrade ? StyleType.HEADING5 : StyleType.HEADING3;
                                break;
                            case HEADING5:
                                if (!upgrade) {
                                    type = StyleType.HEADING4;
                                }
                                break;
                            default:
                                break;
                        }

                        // Only changed elements are saved and reported, so a heading already at
                        // the limit in the requested direction produces no entry.
                        if (type != element.getStyleType()) {
                            element.setStyleType(type);
                            element.save();

                            pb.add(element.getId(), RendererFactory.create(element).toEditHtml());
                        }
                    }
                }
            });

            chapter.updateContent();
        });
        return pb.getJson();
    }
}
