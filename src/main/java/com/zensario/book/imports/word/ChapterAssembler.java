/*
 * Turns a flat sequence of parsed Word blocks into chapter elements. It merges consecutive blocks
 * of the same block style (code, lists, notes, callouts and so on) into one element, and attaches
 * captions to the image or table before them. A first pass builds the list and a second pass
 * cleans up code and callout content. A last step drops the shared placeholder left by unstyled
 * paragraphs. State lives only in the method's local list and flag, and separatorFor picks the
 * newline used to join merged text.
 */
package com.zensario.book.imports.word;

import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

final class ChapterAssembler {

    /**
     * One shared instance with NORMAL style that stands in for each unstyled paragraph; NORMAL
     * matches none of the merge rules, so it ends a run and keeps the blocks on either side apart,
     * and it is filtered out by identity at the end.
     */
    private static final ChapterElement placeholder;

    static {
        placeholder = new ChapterElement();
        placeholder.setStyleType(StyleType.NORMAL);
    }

    /**
     * Elements must be in document order, since every merge decision looks only at the last
     * element already in the list; an empty input gives an empty list.
     */
    final List<ChapterElement> toChapterElements(List<WordBlock> elements) {
        List<ChapterElement> list = new ArrayList<>();
        // Tracks whether the last styled element was a definition list description.
        boolean previousWasDescription = false;
        for (WordBlock element : elements) {
            if (element instanceof ImageBlock) {
                if (element.hasStyle()) {
                    // ignore images without style
                    list.add(element.toChapterElement());
                }

            } else if (element instanceof TableBlock) {
                list.add(element.toChapterElement());

            } else if (element instanceof PlainBlock) {
                // Plain blocks are kept only once something is already in the list, so any that
                // come before the first kept element are dropped.
                if (!list.isEmpty()) {
                    list.add(element.toChapterElement());
                }

            } else {
                // append decides whether this block continues the last element instead of starting
                // a new one; it can only become true when the list is not empty.
                boolean append = false;
                if (!list.isEmpty()) {
                    ChapterElement lastElement = list.get(list.size() - 1);
                    StyleType lastStyle = lastElement.getStyleType();
                    String name = element.getName();

                    // Each rule pairs the last element's style with the block name that continues
                    // it, e.g. a 'code' block after a CODE element is merged, while a 'code' block
                    // after a NOTE element starts a new element.
                    if (lastStyle == StyleType.CODE && "code".equals(name)) {
                        append = true;

                    } else if (lastStyle == StyleType.COMMAND && "command".equals(name)) {
                        append = true;

                    } else if (lastStyle == StyleType.PRE && "pre".equals(name)) {
                        append = true;

                    } else if (lastStyle == StyleType.BLOCKQUOTE && "blockquote".equals(name)) {
                        append = true;

                    } else if (lastStyle == StyleType.EPIGRAPH && "epigraph".equals(name)) {
                        append = true;

                    } else if (lastStyle == StyleType.DEFINITION_LIST && ("definition_list_term".equals(name) || "definition_list_description".equals(name))) {
                        append = true;

                    } else if (lastStyle == StyleType.CALLOUT_LIST && "callout_list".equals(name)) {
                        append = true;

                    } else if (lastStyle == StyleType.NOTE && "note".equals(name)) {
                        append = true;

                    } else if (lastStyle == StyleType.TIP && "tip".equals(name)) {
                        append = true;

                    } else if (lastStyle == StyleType.CAUTION && "caution".equals(name)) {
                        append = true;

                    } else if (lastStyle == StyleType.IMAGE && "image_caption".equals(name)) {
                        append = true;

                    } else if (lastStyle == StyleType.TABLE && "table_caption".equals(name)) {
                        append = true;

                    } else {
                        // Names of two or more characters starting with # or * count as nested
                        // items, so '##' or '*#' continues either list kind, while a bare '#' only
                        // continues an ORDERED_LIST and a bare '*' only an UNORDERED_LIST.
                        boolean numbered = name.length() > 1 && (name.startsWith("#") || name.startsWith("*"));
                        if (lastStyle == StyleType.ORDERED_LIST) {
                            if ("#".equals(name) || numbered) {
                                append = true;
                            }

                        } else if (lastStyle == StyleType.UNORDERED_LIST) {
                            if ("*".equals(name) || numbered) {
                                append = true;
                            }
                        }
                    }
                }

                if (append) {
                    ChapterElement lastElement = list.get(list.size() - 1);
                    // Only styled blocks add text; an unstyled block inside a run adds just a
                    // newline (except after an image), so blank lines inside a code block are
                    // kept.
                    if (element.hasStyle()) {
                        if (lastElement.isImage()) {
                            lastElement.setConfig("caption", new TrimmedText(element.getStyle()).toString());

                        } else if (lastElement.isTable()) {
                            // Fills the empty caption tag that TableConverter writes at the start
                            // of every table; quote and quoteReplacement keep regex characters and
                            // '$' or '\' in the caption literal, and a second caption for the same
                            // table finds no empty tag and changes nothing.
                            lastElement.setContent(lastElement.getContent().replaceFirst(Pattern.quote("<caption></caption>"), Matcher.quoteReplacement("<caption>" + new TrimmedText(element.getStyle()) + "</caption>")));

                        } else if (lastElement.getStyleType() == StyleType.DEFINITION_LIST) {
                            // Definition list entries are separated by a blank line, and a
                            // description directly following another description gets a '+ '
                            // prefix, so two descriptions in a row read 'desc1\n\n+ desc2'.
                            lastElement.setContent(lastElement.getContent() + separatorFor(lastElement));
                            if (previousWasDescription && "definition_list_description".equals(element.getName())) {
                                lastElement.setContent(lastElement.getContent() + "+ ");
                            }
                            lastElement.setContent(lastElement.getContent() + element.getStyle());

                        } else {
                            lastElement.setContent(lastElement.getContent() + separatorFor(lastElement) + element.getStyle());
                        }
                        // Only styled blocks update the flag, so unstyled blocks between two
                        // descriptions do not reset it.
                        previousWasDescription = "definition_list_description".equals(element.getName());

                    } else if (!lastElement.isImage()) {
                        lastElement.setContent(lastElement.getContent() + "\n");
                    }

                } else {
                    // A block that cannot be merged starts a new element, or adds the placeholder
                    // if it has no style.
                    if (element.hasStyle()) {
                        boolean removeObject;
                        switch (element.getName()) {
                            case "part":
                            case "heading1":
                            case "front_matter":
                            case "back_matter":
                            case "appendix":
                                removeObject = true;
                                break;
                            default:
                                removeObject = false;
                        }
                        // A part, top-level heading, front matter, back matter or appendix title
                        // removes an object element directly before it.
                        if (removeObject && (!list.isEmpty() && list.get(list.size() - 1).isObject())) {
                            list.remove(list.size() - 1);
                        }
                        list.add(element.toChapterElement());
                        previousWasDescription = "definition_list_description".equals(element.getName());

                    } else {
                        list.add(placeholder);
                    }
                }
            }
        }

        // strip inline code tags from code blocks, reformat callout lists
        for (ChapterElement element : list) {
            // Skipping the placeholder keeps the shared instance unmodified.
            if (element.isImage() || element.isObject() || element == placeholder) {
                continue;
            }
            StyleType styleType = element.getStyleType();
            if (styleType == StyleType.CODE || styleType == StyleType.COMMAND) {
                // Inline code tags collected while merging are stripped, e.g. 'a <code>b</code>'
                // becomes 'a b'.
                element.setContent(element.getContent().replace("<code>", "").replace("</code>", ""));

            } else if (styleType == StyleType.CALLOUT_LIST) {
                StringBuilder builder = new StringBuilder();
                // Each line is trimmed, and a leading callout span is rewritten, so '<span
                // class="callout">3</span> text' becomes '#3  text'. Other non-blank lines get '+
                // ' in front. A blank line adds nothing but the newline separator once something
                // came before.
                for (String line : element.getContent().split("\n")) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    line = StringUtils.trim(line);
                    if (line.startsWith("<span class=\"callout\">")) {
                        line = line.replaceFirst("<span class=\"callout\">([0-9]+)</span>", "#$1 ");
                        builder.append(line);

                    } else if (StringUtils.isNotBlank(line)) {
                        builder.append("+ ").append(line);
                    }
                }
                element.setContent(builder.toString());
            }
        }

        // remove placeholders
        return list.stream().filter(element -> (element != placeholder)).collect(Collectors.toList());
    }

    /**
     * List-like styles (ordered, unordered, definition and callout lists) join items with a blank
     * line; every other style uses a single newline.
     */
    private static String separatorFor(ChapterElement element) {
        StyleType styleType = element.getStyleType();
        if (styleType == StyleType.ORDERED_LIST || styleType == StyleType.UNORDERED_LIST
                || styleType == StyleType.DEFINITION_LIST || styleType == StyleType.CALLOUT_LIST) {
            return "\n\n";
        }
        return "\n";
    }

}
