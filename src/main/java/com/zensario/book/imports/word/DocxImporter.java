package com.zensario.book.imports.word;

import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterType;
import com.zensario.model.ModelQueries;
import com.zensario.model.executor.BatchWriter;
import com.zensario.theme.StyleType;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports a Word (.docx) file: unpacks it, reads its relationships, numbering and styles, turns
 * the body's paragraphs and tables into blocks, assembles them into chapter elements and splits
 * those into chapters at each top-level heading. Into a stored book the chapters are written after
 * its existing ones; for any other book (such as the temporary import book) they are only kept
 * for the caller.
 */
public final class DocxImporter {

    /**
     * Set by importBook; the package accessors below return null before an import.
     */
    private StyleMapper styles;
    private NumberingReader numbering;
    private RelationshipMap relations;
    private WordContentParser parser;
    private TableConverter tableConverter;

    /**
     * Numbering id of the ordered list in progress. A table or a non-blank non-list paragraph
     * clears it, so the next ordered item starts a new list.
     */
    private String lastListId;

    /**
     * Kept in parallel: chapterElements at index i holds the elements of chapters at index i. A
     * second import on the same instance appends to both.
     */
    private final List<Chapter> chapters = new ArrayList<>();
    private final List<List<ChapterElement>> chapterElements = new ArrayList<>();

    public final void importBook(Book book, File file, String name) throws IOException {
        // The extracted folder is deleted when this block ends, even on failure, so all file
        // reading must happen inside it. saveChapters runs afterwards and uses only the in-memory
        // chapters.
        try (DocxExtractor extractor = new DocxExtractor()) {
            File dir = extractor.extract(file);
            File wordDir = new File(dir, "word");
            relations = new RelationshipMap(new File(wordDir, "_rels/document.xml.rels"), new File(wordDir, "_rels/footnotes.xml.rels"));
            numbering = new NumberingReader(new File(wordDir, "numbering.xml"));
            // One resolver is shared by the parser and the style mapper.
            StyleResolver resolver = new StyleResolver();
            parser = new WordContentParser(dir, relations, resolver);
            // The parser is built without styles. StyleMapper needs the numbering, and setStyles
            // must run before any paragraph is parsed.
            styles = new StyleMapper(new File(wordDir, "styles.xml"), numbering, resolver);
            parser.setStyles(styles);
            // Receives this importer and the parser, so it is created last.
            tableConverter = new TableConverter(this, parser);

            File documentFile = new File(wordDir, "document.xml");
            // A package without word/document.xml is rejected; the extracted folder is still
            // removed on the way out.
            if (!documentFile.exists()) {
                throw new IllegalArgumentException("invalid_docx_file");
            }
            List<WordBlock> blocks = new ArrayList<>();
            try (InputStream in = Files.newInputStream(documentFile.toPath())) {
                Document doc = AppUtils.pageHelper.parse(in);
                NodeList bodies = doc.getElementsByTagName("w:body");
                // A document without w:body gives no blocks and therefore no chapters.
                if (bodies.getLength() > 0) {
                    readBlocks((Element) bodies.item(0), blocks);
                }
            }
            splitChapters(new ChapterAssembler().toChapterElements(blocks), name);
        }

        // only a book stored in the database takes the chapters; the temporary import book does not
        if (book.isPersistent() && BookUtils.findBookById(book.getId()) != null) {
            saveChapters(book);
        }
    }

    /**
     * @return The imported chapters, in document order; saved only when the book was.
     */
    public final List<Chapter> getChapters() {
        return chapters;
    }

    /**
     * @param index Position of the chapter in {@link #getChapters()}.
     * @return The elements of that chapter, in order.
     */
    public final List<ChapterElement> getElements(int index) {
        // An index outside getChapters throws IndexOutOfBoundsException.
        return chapterElements.get(index);
    }

    final StyleMapper getStyles() {
        return styles;
    }

    final WordContentParser getReferenceResolver() {
        return parser;
    }

    final TableConverter getLinkResolver() {
        return tableConverter;
    }

    final ImageResource getRelationship(String relationId) {
        // A blank relationship id returns null without a lookup.
        return StringUtils.isBlank(relationId) ? null : relations.getImage(relationId);
    }

    /**
     * The list marker of a numbered paragraph: "#" for ordered and "*" for unordered lists,
     * repeated once per level (at most three), e.g. "##" for an ordered item at level 2. A
     * paragraph whose style is a list style gets that style's marker. Null when it is no list item.
     */
    final String listPrefix(Element paragraph) {
        NodeList numPrs = paragraph.getElementsByTagName("w:numPr");
        if (numPrs.getLength() > 0) {
            Element numPr = (Element) numPrs.item(0);
            String numId = AppUtils.pageHelper.firstAttribute(numPr.getElementsByTagName("w:numId"), "w:val");
            // In WordprocessingML, numId 0 switches numbering off, so such a paragraph is not a
            // list item.
            if (StringUtils.isNotBlank(numId) && !"0".equals(numId)) {
                String ilvl = AppUtils.pageHelper.firstAttribute(numPr.getElementsByTagName("w:ilvl"), "w:val");
                // A missing or non-numeric ilvl counts as level 0.
                int level = StringUtils.isNumeric(ilvl) ? Integer.parseInt(ilvl) : 0;
                String marker = numbering.isOrderedList(numId, String.valueOf(level)) ? "#" : "*";
                // Capped at three markers: level 0 gives "#", level 5 gives "###".
                return StringUtils.repeat(marker, Math.min(level, 2) + 1);
            }
        }
        String pStyle = AppUtils.pageHelper.firstAttribute(paragraph.getElementsByTagName("w:pStyle"), "w:val");
        if (pStyle != null) {
            String style = styles.getParagraphStyle(pStyle);
            // Only style names that are list markers are returned; any other style means no list
            // item.
            if (style.startsWith("#") || style.startsWith("*")) {
                return style;
            }
        }
        return null;
    }

    private void readBlocks(Element parent, List<WordBlock> blocks) {
        NodeList children = parent.getChildNodes();
        // Only element children are read; text and whitespace nodes between them are skipped.
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) node;
            switch (element.getTagName()) {
                case "w:p":
                    readParagraph(element, blocks);
                    break;
                case "w:tbl":
                    // A table ends any running list, so an ordered list after it restarts its
                    // numbering.
                    lastListId = null;
                    blocks.add(new TableBlock(this, element));
                    break;
                case "w:sdt":
                    // content controls (e.g. a table of contents) hold their paragraphs in w:sdtContent
                    NodeList contents = element.getElementsByTagName("w:sdtContent");
                    if (contents.getLength() > 0) {
                        readBlocks((Element) contents.item(0), blocks);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void readParagraph(Element paragraph, List<WordBlock> blocks) {
        String text = parser.extractText(paragraph);
        // table of contents paragraphs are dropped
        if (text == null) {
            return;
        }
        // Only w:t counts as text, so a paragraph with both an image and text stays a text
        // paragraph.
        boolean hasText = paragraph.getElementsByTagName("w:t").getLength() > 0;
        if (!hasText && (paragraph.getElementsByTagName("w:drawing").getLength() > 0 || paragraph.getElementsByTagName("w:pict").getLength() > 0)) {
            blocks.add(new ImageBlock(this, paragraph));
            return;
        }
        // A page break counts only in a paragraph without text; a break inside text stays part of
        // the paragraph.
        if (!hasText && isPageBreak(paragraph)) {
            blocks.add(new PlainBlock("page_break"));
            return;
        }

        // A paragraph style that names a block (heading, code, note...) wins over list numbering, so
        // numbered headings stay headings; plain and list paragraphs take their list marker.
        String pStyle = AppUtils.pageHelper.firstAttribute(paragraph.getElementsByTagName("w:pStyle"), "w:val");
        String name = styles.getParagraphStyle(pStyle);
        String prefix = ("normal".equals(name) || "list".equals(name) || name.startsWith("#") || name.startsWith("*"))
                ? listPrefix(paragraph) : null;
        boolean renumbered = false;
        if (prefix != null) {
            name = prefix;
            if (name.startsWith("#")) {
                String numId = AppUtils.pageHelper.firstAttribute(paragraph.getElementsByTagName("w:numId"), "w:val");
                // an ordered list restarts when its numbering differs from the last list's
                renumbered = lastListId == null || (numId != null && !numId.equals(lastListId));
                // An item without numId (a style-based list) keeps the previous id.
                if (numId != null) {
                    lastListId = numId;
                }
            }
        } else if (StringUtils.isNotBlank(text)) {
            lastListId = null;
        }
        blocks.add(new ParagraphBlock(this, paragraph, name, renumbered));
    }

    private static boolean isPageBreak(Element paragraph) {
        NodeList breaks = paragraph.getElementsByTagName("w:br");
        for (int i = 0; i < breaks.getLength(); i++) {
            // Only typed page breaks count; a w:br without a type is a line break.
            if ("page".equals(((Element) breaks.item(i)).getAttribute("w:type"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each top-level heading opens a chapter titled with the heading text; content before the
     * first heading goes into a chapter named after the file.
     */
    private void splitChapters(List<ChapterElement> elements, String name) {
        List<ChapterElement> current = null;
        for (ChapterElement element : elements) {
            // The heading itself is not kept as an element; its trimmed text becomes the chapter
            // title.
            if (element.getStyleType() == StyleType.HEADING1) {
                Chapter chapter = new Chapter();
                chapter.setTitle(StringUtils.trim(element.getContent()));
                // The heading's _chapter_type attribute decides the chapter type.
                chapter.setType(chapterType(element.getStringAttribute("_chapter_type")));
                current = new ArrayList<>();
                chapters.add(chapter);
                chapterElements.add(current);
                continue;
            }
            // Content before the first heading gets a chapter named after the file. With no
            // elements no chapter is made, and a heading with nothing after it gives a chapter
            // with an empty element list.
            if (current == null) {
                Chapter chapter = new Chapter();
                chapter.setTitle(name);
                chapter.setType(ChapterType.CHAPTER);
                current = new ArrayList<>();
                chapters.add(chapter);
                chapterElements.add(current);
            }
            current.add(element);
        }
    }

    /**
     * A null or unknown type falls back to CHAPTER.
     */
    private static ChapterType chapterType(String type) {
        if (type == null) {
            return ChapterType.CHAPTER;
        }
        switch (type) {
            case "part":
                return ChapterType.PART;
            case "appendix":
                return ChapterType.APPENDIX;
            case "front_matter":
                return ChapterType.FRONT_CHAPTER;
            case "back_matter":
                return ChapterType.BACK_CHAPTER;
            default:
                return ChapterType.CHAPTER;
        }
    }

    private void saveChapters(Book book) {
        // counted in the database, since the book's cached chapter list may predate chapters just added
        int sort = ModelQueries.count(Chapter.class, c -> c.addEqual("R_BOOK_ID", book.getId()));
        for (int i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            // New chapters follow the count: into a book with 4 chapters, two imported chapters
            // get R_SORT 5 and 6.
            chapter.setAttribute("R_SORT", ++sort);
            // Runs before the elements are tagged, which read chapter.getId().
            book.addChapter(chapter);
            List<ChapterElement> elements = chapterElements.get(i);
            for (ChapterElement element : elements) {
                element.setAttribute("R_CHAPTER_ID", chapter.getId());
            }
            // Each chapter's elements are written as one batch.
            BatchWriter.save(elements, false);
        }
        // Done once, after every chapter and its elements have been written.
        BookUtils.invalidateBook(book);
    }
}
