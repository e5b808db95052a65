/*
 * Renders an index element in two ways: as an editor definition list with the sort mode and the
 * "see" and "see also" lines, or as one PDF IndexElement. Both read the index_sort setting. Only
 * "word_by_word" selects word-by-word sorting, and anything else, including a missing value, means
 * letter-by-letter. The HTML path splits the content through IndexLines, while the PDF path parses
 * the same text itself using the "#see" and "#see_also" marker lines.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.index.IndexLines;
import com.zensario.book.index.IndexSort;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.index.IndexElement;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.Theme;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Index renderer.
 *
 */
public final class IndexRenderer extends BaseElement {

    @Override
    protected final void writeContent(final ChapterElement element, final XmlWriter out) {
        out.appendText(I18n.translate("label.index"));
        final IndexSort sort = "word_by_word".equals(element.getConfigString("index_sort", null)) ? IndexSort.WORD_BY_WORD : IndexSort.LETTER_BY_LETTER;
        out.openTag("dl");
        out.openTag("dt");
        out.appendText(I18n.translate("label.index_sort"));
        out.openTag("dd", "class", "index_sort");
        out.appendText(sort.toString());

        final String content = element.getContent();

        // Blank content leaves only the sort row inside the list.
        if (StringUtils.isNotBlank(content)) {
            final IndexLines indexLines = new IndexLines(content);

            if (!indexLines.mainLines.isEmpty()) {
                out.openTag("dt");
                out.appendText(I18n.translate("label.see"));
                out.openTag("dd", "class", "see");
                // Each main line is written as HTML and followed by a line break, so every entry
                // sits on its own row.
                indexLines.mainLines.forEach(line -> out.appendHtml(line).appendText("<br>"));
            }

            if (!indexLines.seeAlsoLines.isEmpty()) {
                out.openTag("dt");
                out.appendText(I18n.translate("label.see_also"));

                out.openTag("dd", "class", "see_also");

                indexLines.seeAlsoLines.forEach(line -> {
                    out.appendHtml(line).appendText("<br>");
                });
            }
        }

        out.openTag("/dl");
    }

    @Override
    public final List<ContentComponent> createPdfComponents(final Chapter theChapter, final Theme theme, final StyleCache theStyleCache) {
        final List<ContentComponent> errorComponents = new ArrayList<>();
        final IndexElement ie = new IndexElement();
        ie.setSort("word_by_word".equals(this.getElement().getConfigString("index_sort", null)) ? IndexSort.WORD_BY_WORD : IndexSort.LETTER_BY_LETTER);
        final String indexText = this.getElement().getContent();

        if (!StringUtils.isBlank(indexText)) {
            boolean seeAlsoFound = false;

            // Lines are scanned in order. "#see" lines are dropped, and the first "#see_also"
            // sends every later non-blank line to the secondary list. Example:
            // "a\n#see\nb\n#see_also\nc" gives primary a and b, and secondary c. Markers are
            // compared exactly, so " #see" or a line ending in "\r" counts as an ordinary entry.
            for (final String line : indexText.split("\n")) {
                if (!StringUtils.isBlank(line)) {
                    if (line.equals("#see")) {
                        continue;
                    } else if (line.equals("#see_also")) {
                        seeAlsoFound = true;
                        continue;
                    }

                    if (!seeAlsoFound) {
                        ie.addPrimaryLine(line);
                    } else {
                        ie.addSecondaryLine(line);
                    }
                }
            }
        }

        // The list always holds exactly one IndexElement. Blank content still yields an empty
        // index that carries only its sort mode.
        errorComponents.add(ie);

        return errorComponents;
    }
}
