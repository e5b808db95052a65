/*
 * Turns a chapter's elements into one Markdown string, one element at a time, with a blank line
 * between rendered blocks. renderChapterWith walks the element list, groups box start/end runs
 * into an HTML div, and writes image elements as Markdown images. renderElement maps each
 * element's style type to Markdown and calls the list and quote formatters below for the styled
 * cases. While rendering runs, RequestContext holds the chapter's book, and the earlier model is
 * put back afterwards.
 */
package com.zensario.markdown.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterBox;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.theme.StyleType;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Stateless helper: the instance made per chapter holds no fields, so renderElement behaves the
 * same on any instance.
 */
public final class ChapterMarkdownRenderer {
    /**
     * DOTALL lets a span run across lines, and the lazy body stops at the first closing tag, so a
     * nested span ends early at the inner closing tag.
     */
    private static final Pattern SPAN_PATTERN = Pattern.compile("<span([^>]*)>(.*?)</span>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * The backreference makes the value close with the same quote that opened it, and the value
     * may hold neither quote character. Group 2 is the class list.
     */
    private static final Pattern CLASS_ATTR_PATTERN = Pattern.compile("class\\s*=\\s*([\"'])([^\"']*)\\1", Pattern.CASE_INSENSITIVE);

    /**
     * Renders with the WEB export type for the chapter's own book.
     */
    public static String renderChapter(final Chapter chapter) {
        return renderChapterWith(new BookHolder(chapter.getBook(), ExportType.WEB), chapter);
    }

    public static String renderChapterWith(final BookHolder bookHolder, final Chapter chapter) {
        // The current Book model is saved so the finally block can put it back even if rendering
        // throws. The holder's book is only cached for the length of this call.
        final Book previousContext = RequestContext.getModel(Book.class);
        try {
            RequestContext.cacheModel(bookHolder.getBook());

            final ChapterMarkdownRenderer renderer = new ChapterMarkdownRenderer();
            final StringBuilder out = new StringBuilder();
            final List<ChapterElement> elements = bookHolder.getChapterElements(chapter);
            for (int i = 0; i < elements.size(); i++) {
                final ChapterElement element = elements.get(i);
                // End markers are skipped on their own. A box consumed at its start marker also
                // jumps past its end.
                if (element.getStyleType() == StyleType.BOX_END) {
                    continue;
                }
                if (element.getStyleType() == StyleType.BOX_START) {
                    // Gathers the body, label and end index of the box that opens at index i.
                    final ChapterBox box = ChapterBox.collectFrom(elements, i);
                    final StringBuilder boxContent = new StringBuilder();
                    for (final ChapterElement bodyElement : box.getBody()) {
                        String md = renderer.renderElement(bodyElement);
                        // Body elements get the same entity unescaping as top-level ones, and null
                        // results are left out of the box.
                        if (md != null) {
                            md = StringEscapeUtils.unescapeHtml4(md);
                        }
                        if (md != null) {
                            if (boxContent.length() > 0) {
                                boxContent.append("\n\n");
                            }
                            boxContent.append(md);
                        }
                    }
                    // A box whose body renders to nothing writes no div at all.
                    if (boxContent.length() != 0) {
                        if (out.length() > 0) {
                            out.append("\n\n");
                        }
                        XmlWriter xml = new XmlWriter();
                        // The blank lines inside the div keep the Markdown body apart from the
                        // HTML tags.
                        xml.openTag("div", "class", "box " + ChapterBox.getStyleName()).appendText("\n\n");
                        if (StringUtils.isNotBlank(box.getLabel())) {
                            xml.openTag("p", "class", "box_label")
                                    .appendHtml(box.getLabel())
                                    .openTag("/p").appendText("\n\n");
                        }
                        xml.appendText(boxContent.toString())
                                .appendText("\n\n")
                                .openTag("/div");
                        out.append(xml);
                    }
                    // Moves i to the box's end marker, and the loop's i++ then steps past it, so
                    // body elements are never rendered twice.
                    i = box.getEndIndex();
                    continue;
                }

                String md = renderer.renderElement(element);
                if (md != null) {
                    md = StringEscapeUtils.unescapeHtml4(md);
                }

                // Images are always written even when the caption is null, giving empty alt text
                // such as "![](…/r/book_image/get/42)" for element id 42.
                if (element.isImage()) {
                    if (out.length() > 0) {
                        out.append("\n\n");
                    }
                    String imageUrl = AppUtils.toAbsoluteUrl(String.format("/r/book_image/get/%s", element.getId()));
                    out.append(String.format("![%s](%s)", md == null ? "" : md, imageUrl));
                    continue;
                }

                if (md != null) {
                    if (out.length() > 0) {
                        out.append("\n\n");
                    }
                    out.append(md);
                }
            }
            return out.toString();
        } finally {
            RequestContext.cacheModel(previousContext);
        }
    }

    /**
     * Returns Markdown for one element, or null when it should be left out. The special types
     * return early; every other type goes through mark removal, HTML-to-Markdown conversion
     * (except CODE and COMMAND) and then a per-style prefix or formatter.
     */
    public final String renderElement(final ChapterElement element) {
        final StyleType styleType = element.getStyleType();
        if (styleType == StyleType.HORIZONTAL_LINE) {
            return "---";
        }
        // Object-type styles produce no text here. The chapter loop still writes images through
        // its own branch.
        if (styleType.isObjectType()) {
            return null;
        }
        if (styleType == StyleType.TABLE) {
            return TableConverter.toMarkdown(element.getContent());
        }
        if (styleType == StyleType.IMAGE) {
            return imageCaption(element);
        }

        String plain = TextMode.apply(element.getAnyText(), TextMode.REMOVE_MARK);
        // Code and command text is kept raw so its angle brackets and markup are not converted.
        if (styleType != StyleType.CODE && styleType != StyleType.COMMAND) {
            List<String> icons = new ArrayList<>();
            // following lines must be in this order
            plain = extractIcons(plain, icons);
            String html = HtmlToMarkdown.toMarkdown(plain);
            plain = restoreIcons(html, icons);
        }

        if (styleType == StyleType.NORMAL) {
            return plain;
        } else if (styleType == StyleType.HEADING1) {
            return "# " + plain;
        } else if (styleType == StyleType.HEADING2) {
            return "## " + plain;
        } else if (styleType == StyleType.HEADING3) {
            return "### " + plain;
        } else if (styleType == StyleType.HEADING4) {
            return "#### " + plain;
        } else if (styleType == StyleType.HEADING5) {
            return "##### " + plain;
        } else if (styleType == StyleType.PRE) {
            return quoteLines(plain);
        } else if (styleType == StyleType.COMMAND) {
            return "```\n" + plain + "\n```";
        } else if (styleType == StyleType.CODE) {
            final StringBuilder fenced = new StringBuilder();
            // A leading "$r_title(Main.java)\nint x;" becomes "Main.java\n```\nint x;\n```": the
            // text before the first ")" is written as a title line above the fence, and the first
            // line is dropped.
            if (plain != null && plain.startsWith("$r_title(")) {
                final int cutLine = plain.indexOf(")");
                if (cutLine != -1) {
                    fenced.append(plain.substring("$r_title(".length(), cutLine)).append('\n');
                }
                final int cutNewLine = plain.indexOf("\n");
                // When there is no newline, indexOf gives -1 and substring(0) keeps the whole
                // text.
                if (cutNewLine != 0) {
                    plain = plain.substring(cutNewLine + 1);
                }
            }
            fenced.append("```\n").append(plain).append("\n```");
            return fenced.toString();
        } else if (styleType == StyleType.ORDERED_LIST) {
            return renderOrderedList(plain);
        } else if (styleType == StyleType.UNORDERED_LIST) {
            return renderUnorderedList(plain);
        } else if (styleType == StyleType.DEFINITION_LIST) {
            return renderDefinitionList(plain);
        } else if (styleType == StyleType.CALLOUT_LIST) {
            return renderCalloutList(plain);
        } else if (styleType == StyleType.BLOCKQUOTE
                || styleType == StyleType.EPIGRAPH
                || styleType == StyleType.NOTE
                || styleType == StyleType.TIP
                || styleType == StyleType.CAUTION) {
            return renderBlockquote(plain);
        }
        // Other style types return the converted text as it is.
        return plain;
    }

    /**
     * Prefixes each line with "> " and ends all but the last with two spaces as a hard break, so
     * "a\nb" becomes "> a  \n> b".
     */
    private static String quoteLines(final String plain) {
        final StringBuilder pre = new StringBuilder();
        for (final String line : plain.split("\n")) {
            if (pre.length() > 0) {
                pre.append("  \n");
            }
            pre.append("> ").append(line);
        }
        return pre.toString();
    }

    /**
     * Icon spans are stored in the list, and their index n is written into the text as
     * {{{ICON_n}}}. Other spans are copied back unchanged. quoteReplacement is needed because
     * appendReplacement would otherwise read "$" and "\" in the span as group references.
     */
    private String extractIcons(final String plain, final List<String> icons) {
        if (StringUtils.isBlank(plain)) {
            return plain;
        }
        final Matcher matcher = SPAN_PATTERN.matcher(plain);
        final StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            final String attrs = matcher.group(1);
            if (!hasIconClass(attrs)) {
                matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group(0)));
                continue;
            }
            icons.add(matcher.group(0));
            matcher.appendReplacement(out, Matcher.quoteReplacement("{{{ICON_" + (icons.size() - 1) + "}}}"));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * The closing braces in each placeholder keep {{{ICON_1}}} from matching inside {{{ICON_10}}}.
     */
    private static String restoreIcons(final String html, final List<String> icons) {
        String out = html;
        for (int i = 0; i < icons.size(); i++) {
            final String placeholder = "{{{ICON_" + i + "}}}";
            out = out.replace(placeholder, icons.get(i));
        }
        return out;
    }

    /**
     * Only the first class attribute is checked, and it needs an exact "icon" token: class="icon
     * big" matches, class="icons" does not.
     */
    private static boolean hasIconClass(final String attrs) {
        final Matcher matcher = CLASS_ATTR_PATTERN.matcher(attrs);
        if (!matcher.find()) {
            return false;
        }
        for (final String className : matcher.group(2).split("\\s+")) {
            if ("icon".equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns text into quoted lines, buffering runs of list lines and writing them as nested quoted
     * lists. orderedMode records which kind of list is in the buffer, and a line of the other kind
     * flushes it first.
     */
    private String renderBlockquote(final String plain) {
        final StringBuilder out = new StringBuilder();

        boolean orderedMode = false;
        final List<String> listBuffer = new ArrayList<>();

        for (final String line : plain.split("\n")) {
            // A "+ " continuation line joins the buffered list only if one is open. Otherwise it
            // is quoted as a plain line.
            if (line.startsWith("+ ") && !listBuffer.isEmpty()) {
                listBuffer.add(line);
            } else if (MarkdownPrefix.isHeadingLine(line)) {
                if (!orderedMode)
                    flushList(out, listBuffer, false);
                listBuffer.add(line);
                orderedMode = true;
            } else if (MarkdownPrefix.isListLine(line)) {
                if (orderedMode)
                    flushList(out, listBuffer, true);
                listBuffer.add(line);
                orderedMode = false;
            } else {
                // A plain line after a list is put on a new line. A plain line after another plain
                // line gets a hard break.
                if (!listBuffer.isEmpty()) {
                    flushList(out, listBuffer, orderedMode);
                    out.append("\n");
                } else if (out.length() > 0) {
                    out.append("  \n");
                }
                out.append("> ").append(line);
            }

        }

        // Writes any list still buffered at the end of the text.
        flushList(out, listBuffer, orderedMode);

        return out.toString();
    }

    /**
     * Writes the formatted list as quoted lines between empty "> " lines, so it stands apart from
     * the quoted paragraphs around it. The buffer is cleared so the caller can reuse it.
     */
    private void flushList(final StringBuilder out, final List<String> lines, final boolean ordered) {
        if (lines.isEmpty()) {
            return;
        }
        final String joined = ordered
                ? formatOrderedItems(lines.toArray(new String[0]))
                : formatUnorderedItems(lines.toArray(new String[0]));
        out.append("\n> ");
        for (final String rendered : joined.split("\n")) {
            out.append("\n> ").append(rendered);
        }
        out.append("\n> ");
        lines.clear();
    }

    private String renderOrderedList(final String plain) {
        return formatOrderedItems(plain.split("\n"));
    }

    /**
     * "# ", "## " and "### " are numbered items at depth 1 to 3, "#* " and "##* " are bullets
     * under depths 1 and 2, and "+ ", "#+ " and "##+ " are continuation lines. Each counter
     * restarts after a higher-level item, so "# A\n## B\n## C\n# D" gives "1. A\n    1. B\n    2.
     * C\n2. D". Blank lines are skipped without resetting counters, and unknown lines pass through
     * verbatim.
     */
    private static String formatOrderedItems(final String[] lines) {
        final StringBuilder out = new StringBuilder();
        int primary = 0;
        int secondary = 0;
        int tertiary = 0;
        for (final String line : lines) {
            if (StringUtils.isBlank(line)) {
                continue;
            }
            if (out.length() > 0) {
                // Two trailing spaces on the previous line make a hard break before a continuation
                // line.
                if (line.startsWith("+ ") || line.startsWith("#+ ") || line.startsWith("##+ ")) {
                    out.append("  ");
                }
                out.append('\n');
            }
            if (line.startsWith("# ")) {
                primary++;
                secondary = 0;
                tertiary = 0;
                out.append(primary).append(". ").append(line.substring(2));
            } else if (line.startsWith("+ ")) {
                out.append("   ").append(line.substring(2));
            } else if (line.startsWith("## ")) {
                secondary++;
                tertiary = 0;
                out.append("    ").append(secondary).append(". ").append(line.substring(3));
            } else if (line.startsWith("#+ ")) {
                out.append("       ").append(line.substring(3));
            } else if (line.startsWith("#* ")) {
                tertiary = 0;
                out.append("    - ").append(line.substring(3));
            } else if (line.startsWith("### ")) {
                tertiary++;
                out.append("        ").append(tertiary).append(". ").append(line.substring(4));
            } else if (line.startsWith("##+ ")) {
                out.append("           ").append(line.substring(4));
            } else if (line.startsWith("##* ")) {
                out.append("        - ").append(line.substring(4));
            } else {
                out.append(line);
            }
        }
        return out.toString();
    }

    private String renderUnorderedList(final String plain) {
        return formatUnorderedItems(plain.split("\n"));
    }

    /**
     * Mirrors formatOrderedItems with "*" markers: "* ", "** " and "*** " are bullets, "*# " and
     * "**# " are numbered sub-items, and "+ ", "*+ " and "**+ " are continuations. For example, "*
     * A\n*# B\n*# C\n* D" gives "- A\n    1. B\n    2. C\n- D". A "** " bullet resets only the
     * third-level counter.
     */
    private static String formatUnorderedItems(final String[] lines) {
        final StringBuilder out = new StringBuilder();
        int secondary = 0;
        int tertiary = 0;
        for (final String line : lines) {
            if (StringUtils.isBlank(line)) {
                continue;
            }
            if (out.length() > 0) {
                if (line.startsWith("+ ") || line.startsWith("*+ ") || line.startsWith("**+ ")) {
                    out.append("  ");
                }
                out.append('\n');
            }
            if (line.startsWith("* ")) {
                out.append("- ").append(line.substring(2));
                secondary = 0;
                tertiary = 0;
            } else if (line.startsWith("+ ")) {
                out.append("  ").append(line.substring(2));
            } else if (line.startsWith("** ")) {
                tertiary = 0;
                out.append("    - ").append(line.substring(3));
            } else if (line.startsWith("*+ ")) {
                out.append("      ").append(line.substring(3));
            } else if (line.startsWith("*# ")) {
                secondary++;
                tertiary = 0;
                out.append("    ").append(secondary).append(". ").append(line.substring(3));
            } else if (line.startsWith("*** ")) {
                out.append("        - ").append(line.substring(4));
            } else if (line.startsWith("**+ ")) {
                out.append("          ").append(line.substring(4));
            } else if (line.startsWith("**# ")) {
                tertiary++;
                out.append("        ").append(tertiary).append(". ").append(line.substring(4));
            } else {
                out.append(line);
            }
        }
        return out.toString();
    }

    /**
     * Lines alternate as term and description, so "Term\nMeaning\n+ more\nNext\nDef" gives "-
     * **Term:** Meaning  \n  more\n- **Next:** Def". A line right after a term is always taken as
     * its description, even if it starts with "+ ". After a description, "+ " lines add indented
     * hard-broken lines, and any other line starts a new term.
     */
    private static String renderDefinitionList(final String plain) {
        final StringBuilder out = new StringBuilder();
        boolean wroteDescription = false;
        boolean allowDescription = false;
        for (final String line : plain.split("\n")) {
            if (StringUtils.isBlank(line)) {
                continue;
            }
            if (wroteDescription) {
                wroteDescription = false;
                allowDescription = true;
                out.append(line);
                continue;
            }
            if (allowDescription && line.startsWith("+ ")) {
                out.append("  \n  ");
                out.append(line.substring(2));
                continue;
            }
            wroteDescription = true;
            allowDescription = false;
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append("- **").append(line).append(":** ");
        }
        return out.toString();
    }

    /**
     * "#3 Open" takes its number from the text between "#" and the first space, giving "(3) Open".
     * Other lines are numbered by a separate counter that ignores explicit numbers, so a following
     * "Save" gives "(1) Save". "+ " lines are indented four spaces.
     */
    private static String renderCalloutList(final String plain) {
        final StringBuilder out = new StringBuilder();
        int count = 0;
        for (final String line : plain.split("\n")) {
            if (StringUtils.isBlank(line)) {
                continue;
            }
            if (out.length() > 0) {
                out.append('\n');
            }
            if (line.startsWith("#") && line.contains(" ")) {
                final int idx = line.indexOf(" ");
                final String calloutNumber = line.substring(1, idx);
                out.append('(').append(calloutNumber).append(") ").append(line.substring(idx + 1));
            } else if (line.startsWith("+ ")) {
                out.append("    ").append(line.substring(2));
            } else {
                out.append('(').append(++count).append(") ").append(line);
            }
        }
        return out.toString();
    }

    /**
     * Returns null when omit_caption is set or the caption is blank, which leaves the image's alt
     * text empty.
     */
    private static String imageCaption(final ChapterElement element) {
        if (element.getConfigBoolean("omit_caption", false)) {
            return null;
        }
        final String caption = element.getConfigString("caption", null);
        if (StringUtils.isNotBlank(caption)) {
            return caption;
        }
        return null;
    }

}
