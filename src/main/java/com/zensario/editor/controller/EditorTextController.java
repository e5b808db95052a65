package com.zensario.editor.controller;

import com.zensario.book.BookUtils;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.CiteBreakProtector;
import com.zensario.book.domain.ContentBlock;
import com.zensario.book.domain.InlineImageImporter;
import com.zensario.book.domain.InlineTagNormalizer;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.BacktickHtmlConverter;
import com.zensario.book.editor.history.CreateCommand;
import com.zensario.book.editor.history.MultiUpdateCommand;
import com.zensario.editor.support.CodeTableStyler;
import com.zensario.json.JsonObject;
import com.zensario.markdown.domain.MarkdownConverter;
import com.zensario.task.domain.Todo;
import com.zensario.theme.StyleType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EditorTextController extends EditorBaseController {

    @Override
    protected final ChapterElement insertBetween(CreateCommand command, Chapter chapter, String previousId,
                                                 String nextId, JsonObject request, StringBuilder html) {
        CodeTableStyler styler = new CodeTableStyler();
        ChapterElement lastCreatedElement = null;
        // The raw "type" string is kept in the request, because USER_STYLE elements store it
        // verbatim below.
        StyleType styleType = StyleType.get(request.getString("type"));
        String content = prepareContent(styleType, request);

        // For NORMAL content each parsed block picks its own style. Tables become TABLE, and
        // images become IMAGE with config mode "url". Other blocks with visible text take the
        // style named by their block type, so "ordered_list" becomes ORDERED_LIST. Blocks matching
        // none of these leave lastCreatedElement null and are skipped.
        if (styleType == StyleType.NORMAL) {
            List<ContentBlock> blocks = BookUtils.parseParagraphs(content);

            for (ContentBlock block : blocks) {
                if (block.isTable()) {
                    lastCreatedElement = new ChapterElement();
                    styleType = StyleType.TABLE;
                } else if (block.isImage()) {
                    lastCreatedElement = new ChapterElement();
                    styleType = StyleType.IMAGE;
                    lastCreatedElement.setConfigObject(new JsonObject("mode", "url"));
                } else if (block.hasVisibleText()) {
                    lastCreatedElement = new ChapterElement();
                    styleType = StyleType.valueOf(block.getBlockType().toUpperCase());
                    if (styleType == StyleType.ORDERED_LIST) {
                        markRenumbered(lastCreatedElement);
                    }
                }
                // lastCreatedElement is non-null only when the block above produced an element.
                if (lastCreatedElement != null) {
                    lastCreatedElement.setChapter(chapter);
                    lastCreatedElement.setStyleType(styleType);
                    lastCreatedElement.setContent(block.toHtml());

                    styler.applyStyles(lastCreatedElement);
                    lastCreatedElement.recordChange(previousId, nextId, false);
                    // Moving previousId forward chains the blocks in order. With blocks A and B, A
                    // goes between previousId and nextId, and B goes between A and nextId.
                    previousId = lastCreatedElement.getId();

                    html.append(RendererFactory.create(lastCreatedElement).toEditHtml());
                    command.addElement(lastCreatedElement);
                    // Reset so the next block starts without an element; after the loop it is
                    // null, so this branch returns null.
                    lastCreatedElement = null;
                }
            }

            html.append("<div id=\"end_of_mark\"></div>");
        } else if (styleType == StyleType.MARKDOWN) {
            MarkdownConverter converter = new MarkdownConverter();
            // The converter creates, records and adds its own elements to the command.
            // lastCreatedElement stays null here, so this branch also returns null.
            html.append(converter.convert(chapter, content, previousId, nextId, styler, command));
            html.append("<div id=\"end_of_mark\"></div>");
        } else {
            lastCreatedElement = new ChapterElement();
            lastCreatedElement.setChapter(chapter);

            // A plain ORDERED_LIST is flagged as renumbered. ORDERED_LIST_CONTINUING_NUMBERING is
            // stored as ORDERED_LIST without that flag.
            if (styleType == StyleType.ORDERED_LIST) {
                markRenumbered(lastCreatedElement);
            } else if (styleType == StyleType.ORDERED_LIST_CONTINUING_NUMBERING) {
                styleType = StyleType.ORDERED_LIST;
            }

            // USER_STYLE elements keep the request's type string as their type, not an enum value.
            if (styleType == StyleType.USER_STYLE) {
                lastCreatedElement.setType(request.getString("type"));
            } else {
                lastCreatedElement.setStyleType(styleType);
            }
            lastCreatedElement.setContent(CiteBreakProtector.applyStyle(content, styleType));

            styler.applyStyles(lastCreatedElement);
            lastCreatedElement.recordChange(previousId, nextId, false);
            command.addElement(lastCreatedElement);
        }

        if (lastCreatedElement != null && lastCreatedElement.getStyleType() == StyleType.PROOFREADING) {
            Todo.createOrUpdateForElement(lastCreatedElement);
        }

        return lastCreatedElement;
    }

    @Override
    protected final ChapterElement updateElement(MultiUpdateCommand command, ChapterElement element,
                                                 JsonObject request, StringBuilder html) {
        // Handle merging elements
        String mergeIds = request.getString("merge");

        // Merge ids are separated by "|", and the loop starts at index 1, so the first listed id
        // is never deleted. For "a|b|c", b and c are deleted if found, and ids that find nothing
        // are ignored.
        if (StringUtils.isNotBlank(mergeIds)) {
            String[] ids = mergeIds.split("\\|");
            for (int i = 1; i < ids.length; i++) {
                ChapterElement mergeElement;

                mergeElement = ChapterElementHelper.findElement(ids[i]);

                if (mergeElement != null) {
                    // Backup merge element to undo changes
                    command.addUndoElement(mergeElement);
                    mergeElement.delete();
                }
            }
        }

        StyleType styleType = StyleType.get(request.getString("type"));
        String content = prepareContent(styleType, request);
        StyleType currentStyle = element.getStyleType();

        // This applies only when the style changes away from a list style. List to list swaps the
        // markers, for example ordered to unordered calls swapListMarkers(content, false). List to
        // non-list strips the old style's markers.
        if (styleType != currentStyle && (currentStyle == StyleType.ORDERED_LIST || currentStyle == StyleType.UNORDERED_LIST)) {
            if (styleType == StyleType.ORDERED_LIST || styleType == StyleType.UNORDERED_LIST) {
                content = BookUtils.swapListMarkers(content, styleType == StyleType.ORDERED_LIST);
            } else {
                content = BookUtils.stripListMarkers(content, currentStyle == StyleType.ORDERED_LIST);
            }
        }
        String previousId = request.getString("previous_id");
        String nextId = request.getString("next_id");

        // The neighbour ids go on the command as well as being used to place any extra paragraph
        // elements below.
        command.setPreviousId(previousId);
        command.setNextId(nextId);

        // The first block with visible text overwrites the existing element, including its type.
        // Each later block becomes a new element in the same chapter, placed after the previous
        // one. If no block has visible text, the existing element is left unchanged.
        if (styleType == StyleType.NORMAL) {
            // Normal styles may contain multiple paragraphs
            List<ContentBlock> blocks = BookUtils.parseParagraphs(content);
            boolean isFirstParagraph = true;

            String chapterId = request.getString("chapter_id");

            for (ContentBlock block : blocks) {
                if (!block.hasVisibleText()) {
                    continue;
                }

                boolean blockIsOrderedList = block.getBlockType().equals("ordered_list");

                if (isFirstParagraph) {
                    element.setType(block.getBlockType());
                    element.setContent(block.toHtml());
                    if (blockIsOrderedList) {
                        markRenumbered(element);
                    }
                    element.save();

                    isFirstParagraph = false;
                } else {
                    element = new ChapterElement();
                    element.setType(block.getBlockType());
                    element.setContent(block.toHtml());
                    element.setAttribute("R_CHAPTER_ID", chapterId);
                    if (blockIsOrderedList) {
                        markRenumbered(element);
                    }
                    element.recordChange(previousId, nextId, false);
                }
                // Advances the insertion point so the next new block follows this one.
                previousId = element.getId();

                html.append(RendererFactory.create(element).toEditHtml());
                command.addRedoElement(element);

                element = null;
            }

            html.append("<div id=\"end_of_mark\"></div>");
        } else {
            if (styleType == StyleType.ORDERED_LIST) {
                // The renumbered flag is added only when an element becomes an ordered list, so an
                // existing ordered list keeps its config.
                if (currentStyle != StyleType.ORDERED_LIST) {
                    markRenumbered(element);
                }
            }

            if (styleType == StyleType.USER_STYLE) {
                element.setType(request.getString("type"));
            } else {
                element.setStyleType(styleType);
            }
            element.setContent(CiteBreakProtector.applyStyle(content, styleType));
            element.save();
            command.addRedoElement(element);
        }

        if (element != null && element.getStyleType() == StyleType.PROOFREADING) {
            Todo.createOrUpdateForElement(element);
        }

        return element;
    }

    /**
     * Data URIs are always imported. Inline tags are normalised only for NORMAL and the three list
     * styles. Backtick conversion is skipped for CODE and COMMAND, so backticks in code stay
     * literal.
     */
    private static String prepareContent(StyleType styleType, JsonObject request) {
        String content = new InlineImageImporter().convertDataUris(request.getString("content"));

        if (styleType == StyleType.NORMAL || styleType == StyleType.ORDERED_LIST ||
                styleType == StyleType.UNORDERED_LIST || styleType == StyleType.DEFINITION_LIST) {
            content = new InlineTagNormalizer().normalize(content);
        }
        if (styleType != StyleType.CODE && styleType != StyleType.COMMAND) {
            content = new BacktickHtmlConverter(content).toHtml();
        }

        return content;
    }

    private static void markRenumbered(ChapterElement element) {
        // Sets the element's config object to {"renumbered": true}, and every ordered-list path in
        // this class goes through here.
        element.setConfigObject(new JsonObject("renumbered", true));
    }
}
