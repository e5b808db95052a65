/*
 * Produces a Word table of contents as a structured document tag: a title paragraph, one paragraph
 * per navigation entry, and a closing paragraph. The navigation tree is read from the current
 * NumberingContext and walked depth-first, so each entry's children follow it directly. One TOC
 * field spans all of these paragraphs. Its begin, instruction and separate parts go into the first
 * entry paragraph, guarded by tocStarted, and its end marker goes into the closing paragraph. Each
 * entry is a hyperlink to a _Ref bookmark plus a nested PAGEREF field that Word fills in when
 * fields update.
 */
package com.zensario.word.sections;

import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.navigation.NavigationNodes;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.word.writer.WordWriter;

/**
 * Writes the Word table-of-contents structured document tag.
 *
 * Builds a w:sdt (structured document tag) block containing a hyperlinked,
 * field-driven Table of Contents with heading levels TOC 1-3.
 *
 * @see WordWriter
 */
public final class TocWriter {

    private final WordWriter styles;
    private final Chapter chapter;
    /**
     * Set by the first entry written and never cleared, so the field start is emitted once per
     * instance.
     */
    private boolean tocStarted;

    public TocWriter(WordWriter styles, Chapter chapter) {
        this.styles = styles;
        this.chapter = chapter;
    }

    /**
     * Write the TOC structured document tag.
     */
    public final void writeToc(XmlWriter xml) {
        // The docPartGallery value marks the block as a table of contents. The title paragraph
        // uses the front matter title style and the chapter's resolved title.
        xml.openTag("w:sdt")
            .openTag("w:sdtPr")
            .openTag("w:docPartObj")
            .emptyTag("w:docPartGallery", "w:val", "Table of Contents")
            .emptyTag("w:docPartUnique")
            .openTag("/w:docPartObj")
            .openTag("/w:sdtPr")
            .openTag("w:sdtEndPr")
            .openTag("/w:sdtEndPr")
            .openTag("w:sdtContent")
            .openTag("w:p")
            .openTag("w:pPr")
            .emptyTag("w:pStyle", "w:val",
                    styles.getStyle(StyleType.FRONT_MATTER_TITLE).getStyleId())
            .openTag("/w:pPr")
            .openTag("w:r")
            .openTag("w:t")
            .appendCData(
                    chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD))
            .openTag("/w:t")
            .openTag("/w:r")
            .openTag("/w:p");

        // Top-level entries come from the root's chapters array and start at TOC_CHAPTER style.
        writeTocEntries(xml,
                NumberingContext.currentContext().getNavigation().getRoot()
                        .getArray("chapters"),
                StyleType.TOC_CHAPTER);

        // This end marker closes the TOC field that was begun inside the first entry paragraph.
        xml.openTag("w:p")
            .openTag("w:r")
            .openTag("w:rPr")
            .emptyTag("w:b")
            .emptyTag("w:bCs")
            .openTag("/w:rPr")
            .emptyTag("w:fldChar", "w:fldCharType", "end")
            .openTag("/w:r")
            .openTag("/w:p")
            .openTag("/w:sdtContent")
            .openTag("/w:sdt");
    }

    private void writeTocEntries(XmlWriter xml, JsonArray entries,
                                 StyleType entryStyle) {
        entries.forEachObject(e -> {
           final String eid = e.getString("id");
           final String eContent = e.getString("content");

         // This is a per-entry copy, so changing the level for this entry's children leaves its
         // siblings at the level they were given.
         StyleType style = entryStyle;
           xml.openTag("w:p");

           // A right tab with a dot leader at 9016 twips pushes the page number to the right edge,
           // with dots before it.
           xml.openTag("w:pPr")
               .emptyTag("w:pStyle", "w:val",
                         styles.getStyle(style).getStyleId())
               .openTag("w:tabs")
               .emptyTag("w:tab", "w:val", "right", "w:leader", "dot", "w:pos",
                         9016)
               .openTag("/w:tabs")
               .openTag("w:rPr")
               .emptyTag("w:noProof")
               .openTag("/w:rPr")
               .openTag("/w:pPr");

           // The TOC field is opened once, before the first entry
           if (!tocStarted) {
               tocStarted = true;

               // The begin marker carries w:dirty so Word refreshes the field. The instruction
               // asks for outline levels 1 to 3 with hyperlinked entries. The separate marker
               // makes the entry paragraphs that follow the field's current result.
               xml.openTag("w:r")
                       .emptyTag("w:fldChar", "w:fldCharType", "begin", "w:dirty",
                                 "true")
                       .openTag("/w:r")
                       .openTag("w:r")
                       .openTag("w:instrText", "xml:space", "preserve")
                       .appendText(" TOC \\o \"1-3\" \\h \\z \\u ")
                       .openTag("/w:instrText")
                       .openTag("/w:r")
                       .openTag("w:r")
                       .emptyTag("w:fldChar", "w:fldCharType", "separate")
                       .openTag("/w:r");
           }
           // The link and the PAGEREF both point at _Ref plus the entry id, so a bookmark of that
           // name must exist for them to resolve. The page number is a nested field whose cached
           // result is #, shown until Word updates fields.
           xml.openTag("w:hyperlink", "w:anchor", "_Ref" + eid)
                   .openTag("w:r")
                   .openTag("w:t")
                   .appendCData(eContent)
                   .openTag("/w:t")
                   .openTag("/w:r")
                   .openTag("w:r")
                   .openTag("w:rPr")
                   .emptyTag("w:noProof")
                   .emptyTag("w:webHidden")
                   .openTag("/w:rPr")
                   .emptyTag("w:tab")
                   .openTag("/w:r")
                   .openTag("w:r")
                   .openTag("w:rPr")
                   .emptyTag("w:noProof")
                   .emptyTag("w:webHidden")
                   .openTag("/w:rPr")
                   .emptyTag("w:fldChar", "w:fldCharType", "begin", "w:dirty",
                             "true")
                   .openTag("/w:r")
                   .openTag("w:r")
                   .openTag("w:rPr")
                   .emptyTag("w:noProof")
                   .emptyTag("w:webHidden")
                   .openTag("/w:rPr")
                   .openTag("w:instrText", "xml:space", "preserve")
                   .appendText(" PAGEREF _Ref" + eid + " \\h ")
                   .openTag("/w:instrText")
                   .openTag("/w:r")
                   .openTag("w:r")
                   .openTag("w:rPr")
                   .emptyTag("w:noProof")
                   .emptyTag("w:webHidden")
                   .openTag("/w:rPr")
                   .openTag("/w:r")
                   .openTag("w:r")
                   .openTag("w:rPr")
                   .emptyTag("w:noProof")
                   .emptyTag("w:webHidden")
                   .openTag("/w:rPr")
                   .emptyTag("w:fldChar", "w:fldCharType", "separate")
                   .openTag("/w:r")
                   .openTag("w:r")
                   .openTag("w:rPr")
                   .emptyTag("w:noProof")
                   .emptyTag("w:webHidden")
                   .openTag("/w:rPr")
                   .openTag("w:t")
                   .appendText("#")
                   .openTag("/w:t")
                   .openTag("/w:r")
                   .openTag("w:r")
                   .openTag("w:rPr")
                   .emptyTag("w:noProof")
                   .emptyTag("w:webHidden")
                   .openTag("/w:rPr")
                   .emptyTag("w:fldChar", "w:fldCharType", "end")
                   .openTag("/w:r")
                   .openTag("/w:hyperlink")
                   .openTag("/w:p");

         // Children are taken from chapters and, only when that is absent, from headings. An entry
         // with neither ends the recursion at that branch.
         JsonArray children;
           if ((children = e.getArray("chapters")) == null) {
               children = e.getArray("headings");
           }

           if (children != null) {
               // Parts restart at chapter level; anything else goes one level deeper
               style = NavigationNodes.isPart(e) ? StyleType.TOC_CHAPTER
                       : (style == StyleType.TOC_CHAPTER ? StyleType.TOC_HEADING1
                       : (style == StyleType.TOC_HEADING1 ? StyleType.TOC_HEADING2
                       : (style == StyleType.TOC_HEADING2 ? StyleType.TOC_HEADING3
                       : (style == StyleType.TOC_HEADING3 ? StyleType.TOC_HEADING4
                       : StyleType.TOC_HEADING5))));
               writeTocEntries(xml, children, style);
           }
       });
    }
}
