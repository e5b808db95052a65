/*
 * Builds the search JSON for one chapter: id, plain title, subtitle, a "contents" array of HTML
 * strings and a "footnotes" array. Elements come from the holder and are rendered with the
 * holder's theme. Images go in unwrapped, glossary and abbreviation elements become one
 * definition-list string per term, other object types add nothing, and the rest are rendered and
 * paragraph-wrapped. Footnotes are the active entries of the current NumberingContext, so toJson
 * must run after that context's setChapter and before its clearEntries, the order ChapterCollector
 * keeps.
 */
package com.zensario.search.content;

import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.glossary.Abbreviation;
import com.zensario.book.glossary.Glossary;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

class ChapterJsonBuilder
{
    private static final Logger logger = Logger.getLogger(ChapterJsonBuilder.class.getName());
    private final ParagraphWrapper lineWrapper = new ParagraphWrapper();

    /**
     * Supplies the theme, the chapter elements and, for glossaries, the book locale.
     */
    private final BookHolder holder;
    private final Chapter chapter;

    /**
     * Constructor.
     *
     * @param holder  BookHolder for the current book
     * @param chapter Chapter to generate the JSON repr.
     */
    ChapterJsonBuilder(final BookHolder holder, final Chapter chapter)
    {
        this.holder = holder;
        this.chapter = chapter;
    }

    /**
     * Return a chapter represented as a JsonObject.
     *
     * @return JsonObject
     */
    final JsonObject toJson()
    {
        // Callers must handle null; ChapterCollector only builds chapters that are not excluded,
        // so it never sees this case.
        if (chapter.isExcludedFromSearch())
        {
            return null;
        }

        final JsonObject json = new JsonObject();
        json.putString("id", chapter.getContextId());
        json.putString("title", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
        json.putString("subtitle", chapter.resolveSubtitle(TextMode.REMOVE_MD));

        // create contents array to store chapter elements
        final JsonArray contents = json.getOrCreateArray("contents");

        // current numbering context; its active entries become the footnotes
        final NumberingContext numberingContext = NumberingContext.currentContext();

        // get the active theme for rendering the content
        final Theme theme = holder.getTheme();

        for (final ChapterElement element : holder.getChapterElements(chapter))
        {
            StyleType type;
            // An element without a style type is logged and skipped, leaving no trace in contents.
            if ((type = element.getStyleType()) == null)
            {
                logger.warning(String.format("chapter_element(%s)_type_cannot_be_null", element.getId()));
                continue;
            }

            // images are added as rendered, without paragraph wrapping
            if (type == StyleType.IMAGE)
            {
                // An image whose caption is omitted adds nothing; otherwise its rendered HTML is
                // added without paragraph wrapping.
                if (!ChapterElementHelper.isCaptionOmitted(element))
                {
                    String html = element.render(theme);
                    contents.addString(html);
                }
                continue;
            }

            // tables are rendered like ordinary elements
            if (type != StyleType.TABLE && type.isObjectType())
            {
                // special treatment on a glossary element
                if (type == StyleType.GLOSSARY)
                {
                    final Glossary glossary;
                    // If no glossary is found for the element, nothing is added for it.
                    if ((glossary = GlossaryCache.getInstance().getGlossaryOf(element)) != null)
                    {
                        // Only entries for the book's locale are used, and each one becomes its
                        // own contents string, so a glossary with three entries adds three strings
                        // sharing the element id.
                        glossary.getEntriesForLocale(holder.getBook().getLocale()).forEach(item ->
                        {
                            final XmlWriter buffer = new XmlWriter();
                            buffer.openTag("dl", "id", element.getId(), "class", "element definition_list", "data-term-id", item.getId());

                            // term
                            buffer.openTag("dt").appendHtml(item.getName()).openTag("/dt");

                            // description
                            buffer.openTag("dd");
                            for (String definition : item.getDescriptionValues())
                            {
                                // Blank definitions are dropped; a definition already starting
                                // with a paragraph tag is appended as it is, any other is wrapped
                                // in one.
                                if (StringUtils.isNotBlank(definition))
                                {
                                    if (definition.startsWith("<p>"))
                                    {
                                        buffer.appendText(definition);
                                    }
                                    else
                                    {
                                        buffer.openTag("p").appendHtml(definition).openTag("/p");
                                    }
                                }
                            }
                            buffer.openTag("/dd");

                            buffer.openTag("/dl");
                            // The wrapper inserts a newline before each paragraph tag that follows
                            // other content, and only for line-breakable types.
                            contents.addString(lineWrapper.wrapParagraphs(buffer.toString(), StyleType.GLOSSARY));
                        });
                    }
                }
                else if (type == StyleType.ABBREVIATION)
                {
                    // A null abbreviation adds nothing; otherwise each term adds one string built
                    // from the name and description in the term's JSON.
                    final Abbreviation abbreviation = Abbreviation.fromElement(element);
                    if (abbreviation != null)
                    {
                        abbreviation.getTerms().forEach(term ->
                        {
                            final JsonObject meta = term.getJson();
                            final XmlWriter buffer = new XmlWriter();
                            buffer.openTag("dl", "id", element.getId(), "class", "element definition_list", "data-term-id", term.getId());

                            // term
                            buffer.openTag("dt").appendHtml(meta.getString("name")).openTag("/dt");

                            // description
                            buffer.openTag("dd").openTag("p").appendHtml(meta.getString("description")).openTag("/p").openTag("/dd");

                            buffer.openTag("/dl");
                            contents.addString(lineWrapper.wrapParagraphs(buffer.toString(), StyleType.ABBREVIATION));
                        });
                    }
                }

                // Object types other than glossary and abbreviation fall through here with nothing
                // added, so their text cannot be matched.
                continue;
            }

            if (element.isCode())
            {
                element.setConfig("code_language", "");
            }

            // all other elements are rendered and wrapped
            String html = element.render(theme);
            // For a line-breakable type, "<p>a</p><p>b</p>" becomes "<p>a</p>\n<p>b</p>": the
            // first tag is at index 0, so no newline goes before it, and the second, at index 8,
            // gets one.
            html = lineWrapper.wrapParagraphs(html, type);
            contents.addString(html);
        }

        // collect the footnotes gathered by the numbering context
        json.putArray("footnotes", footnotes -> numberingContext.getActiveEntries().forEach(item ->
                footnotes.addValue(item.toJson())));

        // Holds only the elements that produced strings, in element order, followed by the
        // collected footnotes.
        return json;
    }
}
