/*
 * Converts a Word paragraph element into HTML by walking its direct children and feeding a
 * WordPhrase. Text runs become styled or plain text; other runs add line breaks, images, footnotes
 * or symbols by what they contain; hyperlinks become links. Character styles come from the
 * StyleMapper given through setStyles, otherwise from the style resolver. Images and link targets
 * are looked up in the relationship map, and footnote text comes from a FootnoteReader over
 * word/footnotes.xml that receives this parser.
 */
package com.zensario.book.imports.word;

import java.io.File;

import com.zensario.base.tool.text.TextUtils;
import com.zensario.util.AppUtils;
import com.zensario.word.StyleLookup;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class WordContentParser {
    /**
     * Non-breaking spaces in run text become ordinary spaces before escaping.
     */
    private static final String NBSP = Character.toString('\u00a0');
    /**
     * Given after construction through setStyles. extractContent dereferences it whenever a
     * paragraph has a w:pStyle, so it must be set before such paragraphs are parsed, while
     * appendStyledRun tolerates null.
     */
    private StyleMapper styles;
    private final RelationshipMap relations;
    private final FootnoteReader footnotes;
    private final StyleResolver styleNames;

    WordContentParser(File extractDir, RelationshipMap relations, StyleResolver styleNames) {
        this.relations = relations;
        footnotes = new FootnoteReader(new File(extractDir, "word/footnotes.xml"), this);
        this.styleNames = styleNames;
    }

    final void setStyles(StyleMapper styles) {
        this.styles = styles;
    }

    /**
     * Same as extractContent with relationReady false, which is passed on to the image and
     * hyperlink lookups.
     */
    final String extractText(Element paragraph) {
        return extractContent(paragraph, false);
    }

    final String extractContent(Element paragraph, boolean relationReady) {
        WordPhrase phrase = new WordPhrase();
        NodeList children = paragraph.getChildNodes();
        Element element;
        String tagName;
        String style = null;
        boolean inCaption = false;

        for (int i = 0; i < children.getLength(); i++) {
            element = (Element) children.item(i);
            tagName = element.getTagName();
            if (tagName.equals("w:pPr")) {
                NodeList pStyleTags = element.getElementsByTagName("w:pStyle");
                style = AppUtils.pageHelper.firstAttribute(pStyleTags, "w:val");
                // TOC paragraphs stop at once and yield null instead of HTML.
                if ("TOC".equals(style)) {
                    return null;
                }
                inCaption = style != null && styles.getParagraphStyle(style).endsWith("_caption");
            }
            // In a caption paragraph, each field child clears everything collected so far before
            // that child is handled, so only the last field and what follows it survive.
            if (inCaption && (tagName.equals("w:fldSimple") || element.getElementsByTagName("w:fldChar").getLength() > 0)) {
                phrase.clear();
            }

            // The checks run in order and a run takes only the first match, so a run holding both
            // text and a break adds only its text.
            if (tagName.equals("w:r") || tagName.equals("w:ins")) {
                if (element.getElementsByTagName("w:t").getLength() > 0 || element.getElementsByTagName("w:tab").getLength() > 0) {
                    appendStyledRun(phrase, element);
                } else if (element.getElementsByTagName("w:br").getLength() > 0) {
                    phrase.addLineBreak();
                } else if (element.getElementsByTagName("w:drawing").getLength() > 0) {
                    appendImage(phrase, element, relationReady);
                } else if (element.getElementsByTagName("w:object").getLength() > 0) {
                    appendImage(phrase, element, relationReady);
                } else if (element.getElementsByTagName("w:footnoteReference").getLength() > 0) {
                    appendFootnote(phrase, element);
                } else if (element.getElementsByTagName("w:sym").getLength() > 0) {
                    appendSymbol(phrase, element);
                }
            } else if (tagName.equals("w:hyperlink")) {
                appendHyperlink(phrase, element, relationReady);
            }
        }
        return phrase.toHtml();
    }

    /**
     * Runs with no text add nothing, and whitespace-only runs go in unstyled. Other text gets the
     * character style mapped from the first w:rStyle; when that is absent or maps to null, it gets
     * the name from the style resolver.
     */
    private void appendStyledRun(WordPhrase phrase, Element run) {
        String text = readRunText(run);
        if (StringUtils.isEmpty(text)) {
            return;
        }
        if (StringUtils.isBlank(text)) {
            phrase.addPlain(text);
        } else {
            String chapterStyle = null;
            NodeList rStyleTags;
            if (styles != null && (rStyleTags = run.getElementsByTagName("w:rStyle")).getLength() > 0) {
                Element rStyle = (Element) rStyleTags.item(0);
                String rStyleVal = rStyle.getAttribute("w:val");
                chapterStyle = styles.getCharacterStyle(rStyleVal);
            }
            if (chapterStyle == null) {
                chapterStyle = readStyleName(run);
            }
            phrase.addText(chapterStyle, text);
        }
    }

    /**
     * Concatenates, in child order, escaped w:t text, four spaces per w:tab and nested w:r content
     * read recursively; other children are ignored.
     */
    private String readRunText(Element run) {
        StringBuilder strBuilder = new StringBuilder();
        NodeList children = run.getChildNodes();
        Element element;
        String text;
        for (int i = 0; i < children.getLength(); i++) {
            element = (Element) children.item(i);
            switch (element.getTagName()) {
                case "w:r":
                    strBuilder.append(readRunText(element));
                    break;
                case "w:tab":
                    strBuilder.append("    ");
                    break;
                case "w:t":
                    text = element.getTextContent();
                    if (text != null) {
                        text = (String) TextUtils.escapeXml(text.replaceAll(NBSP, " "));
                        strBuilder.append(text);
                    }
                    break;
            }
        }
        return strBuilder.toString();
    }

    private void appendImage(WordPhrase phrase, Element run, boolean useLinks) {
        String imageContent = resolveImage(run, useLinks);
        phrase.addImage(imageContent);
    }

    /**
     * Only the first footnote reference in the run is used, and its id is looked up in the
     * footnote reader.
     */
    private void appendFootnote(WordPhrase phrase, Element run) {
        NodeList footnotes = run.getElementsByTagName("w:footnoteReference");
        String footnoteId = AppUtils.pageHelper.firstAttribute(footnotes, "w:id");
        String note = this.footnotes.getFootnoteText(footnoteId);
        phrase.addFootnote(note);
    }

    private void appendHyperlink(WordPhrase phrase, Element element, boolean relationReady) {
        String anchor;
        String text;
        String url;
        String relId;
        anchor = element.getAttribute("w:anchor");
        // DOM getAttribute returns an empty string for a missing attribute, so anchor is never
        // null. Links to _Toc anchors are dropped, text included.
        if (anchor.startsWith("_Toc")) {
            return;
        }
        relId = element.getAttribute("r:id");
        url = relations.getHyperlinkTarget(relId, relationReady);

        // Without a relationship target the link points at the in-document anchor: anchor "intro"
        // gives "#ref(intro)", and a missing anchor gives "#ref()".
        if (StringUtils.isBlank(url)) {
            url = "#ref(" + anchor + ")";
        }
        // Link text is the joined text of all descendants, taken without the XML escaping that
        // readRunText applies.
        text = element.getTextContent();
        if (StringUtils.isEmpty(url)) {
            phrase.addText(null, text);
        } else {
            phrase.addLink(url, text);
        }
    }

    /**
     * Maps the first w:sym char code through StyleLookup and adds the result unstyled.
     */
    private static void appendSymbol(WordPhrase phrase, Element run) {
        NodeList syms = run.getElementsByTagName("w:sym");
        String num = AppUtils.pageHelper.firstAttribute(syms, "w:char");
        String content = StyleLookup.resolveSymbol(num);
        phrase.addPlain(content);
    }

    private String readStyleName(Element run) {
        return styleNames.resolveTag(run);
    }

    /**
     * Tries a:blip r:embed first, then v:imagedata r:id when that is blank, and passes useLinks to
     * the image id lookup.
     */
    private String resolveImage(Element paragraph, boolean useLinks) {
        String relationId;
        NodeList children;
        children = paragraph.getElementsByTagName("a:blip");
        relationId = AppUtils.pageHelper.firstAttribute(children, "r:embed");
        if (StringUtils.isBlank(relationId)) {
            children = paragraph.getElementsByTagName("v:imagedata");
            relationId = AppUtils.pageHelper.firstAttribute(children, "r:id");
        }
        return relations.getImageId(relationId, useLinks);
    }

}
