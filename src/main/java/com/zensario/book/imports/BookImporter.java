/*
 * Collects the books, chapters and elements created by an import and later rewrites ids in them
 * from the source copies to the new ones. Callers register mappings with registerIdMapping or
 * putMapping and queue objects with the add methods. applyMappings then updates default chapters,
 * inline references, chapter and parent references, reference lists, visual page parents and
 * see-also blocks. rewriteChapterReferences is a separate pass over the books' chapters that fixes
 * referencing chapters and anchor links and queues include elements before rewriting reference
 * lists.
 */
package com.zensario.book.imports;

import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookCopyType;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.model.Model;
import com.zensario.theme.StyleType;
import com.zensario.visual.domain.VisualPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class BookImporter {

    private final List<Book> books = new ArrayList<>();

    // source id -> target id
    private final Map<String, String> idMap = new HashMap<>();
    /**
     * Short id to target id, filled from the underscore-separated parts of an ORIGINAL_ID; read
     * only when idMap has no entry.
     */
    private final Map<String, String> shortIdMap = new HashMap<>();

    /**
     * Shares this importer's maps, so it sees mappings registered after it was created.
     */
    private final AnchorRewriter anchorRewriter = new AnchorRewriter(this);

    private final List<ElementReferences> elementReferences = new ArrayList<>();
    private final List<Chapter> chapters = new ArrayList<>();
    private final List<Chapter> parentChapters = new ArrayList<>();
    private final List<ChapterElement> elements = new ArrayList<>();

    private BookCopyType copyType;

    public final BookCopyType getCopyType() {
        return copyType;
    }

    public final void setCopyType(BookCopyType type) {
        this.copyType = type;
    }

    public final boolean hasBooks() {
        return !books.isEmpty();
    }

    public final void addBook(Book book) {
        books.add(book);
    }

    public final boolean containsMapping(String id) {
        return idMap.containsKey(id) || shortIdMap.containsKey(id);
    }

    /**
     * Full ids take precedence over short ones; null is returned when neither map knows the id.
     */
    public final String resolveId(String id) {
        if (idMap.containsKey(id)) {
            return idMap.get(id);
        } else {
            return shortIdMap.get(id);
        }
    }

    /**
     * Records source to target, the source's ORIGINAL_ID to target, and for an ORIGINAL_ID such as
     * 'x_y_z' the parts 'y' and 'z' as short ids. Null models or ids are ignored, and a later
     * mapping for the same key replaces the earlier one.
     */
    public final void registerIdMapping(Model source, Model target) {
        if (source == null || target == null) {
            return;
        }
        String srcId = source.getId();
        String tgtId = target.getId();
        if (srcId == null || tgtId == null) {
            return;
        }

        idMap.put(srcId, tgtId);
        String oldId = source.getConfigString("ORIGINAL_ID", null);
        if (StringUtils.isNotBlank(oldId)) {
            putMapping(oldId, tgtId);
            if (oldId.contains("_")) {
                String[] pieces = oldId.split("_");
                // Starts at 1, so the first part is not mapped on its own.
                for (int i = 1; i < pieces.length; i++) {
                    shortIdMap.put(pieces[i], tgtId);
                }
            }
        }
        // 33-character ids are also mapped by their part after the first 17 characters
        if (srcId.length() == 33) {
            putMapping(srcId.substring(17), tgtId);
        }
    }

    public final void putMapping(String oldId, String newId) {
        idMap.put(oldId, newId);
    }

    public final void addChapter(Chapter chapter) {
        chapters.add(chapter);
    }

    public final void addParentChapter(Chapter parent) {
        parentChapters.add(parent);
    }

    public final void addElementReferences(ChapterElement element, NodeList refNodes) {
        ElementReferences references = new ElementReferences(element);
        for (int i = 0; i < refNodes.getLength(); i++) {
            Element refElement = (Element) refNodes.item(i);
            references.referencedIds.add(refElement.getAttribute("id"));
        }
        elementReferences.add(references);
    }

    public final void addElement(ChapterElement element) {
        elements.add(element);
    }

    public final void applyMappings() {
        // update reference ids in new books
        for (Book book : books) {
            if (book.isBook()) {
                String chapterId = book.getConfigString("default_chapter_id", null);
                if (StringUtils.isNotBlank(chapterId)) {
                    book.setConfig("default_chapter_id", resolveId(chapterId));
                    book.save();
                }
            }
        }

        for (ElementReferences refs : elementReferences) {
            ChapterElement element = refs.element;
            String content = element.getContent();
            // Each referenced id is replaced throughout the content; an unmapped id is split on
            // underscores and each mapped part is replaced instead. replaceAll matches the id as a
            // regular expression.
            for (String id : refs.referencedIds) {
                String newId = resolveId(id);
                if (newId != null) {
                    content = content.replaceAll(id, newId);
                } else {
                    for (String tagId : id.split("_")) {
                        newId = resolveId(tagId);
                        if (newId != null) {
                            content = content.replaceAll(tagId, newId);
                        }
                    }
                }
            }

            element.setContent(content);
            element.save();
        }

        for (Chapter chapter : chapters) {
            // The NA_ attribute holds the source reference; it is copied to R_REF_CHAPTER_ID,
            // mapped when known and unchanged otherwise.
            String oldId = chapter.getStringAttribute("NA_REF_CHAPTER_ID");
            if (containsMapping(oldId)) {
                oldId = resolveId(oldId);
            }
            chapter.setAttribute("R_REF_CHAPTER_ID", oldId);
            chapter.save();
        }

        for (Chapter chapter : parentChapters) {
            // Same rule as above for parent chapters.
            String oldId = chapter.getStringAttribute("NA_PARENT_ID");
            if (containsMapping(oldId)) {
                oldId = resolveId(oldId);
            }
            chapter.setAttribute("R_PARENT_ID", oldId);
            chapter.save();
        }

        rewriteElementReferences();
        rewriteVisualPages();

        for (Book book : books) {
            if (!book.isVisual()) {
                // Only idMap is passed, so short ids are not used for see-also blocks.
                SeeAlsoFixer.rewriteSeeAlso(book, idMap);
            }
        }
    }

    public final void rewriteChapterReferences() {
        for (Book book : books) {
            if (!book.isVisual()) {
                for (Chapter chapter : book.getChapters()) {
                    rewriteChapter(chapter);
                }
            }
        }
        rewriteElementReferences();
    }

    /**
     * A referencing chapter only has its reference remapped and its elements are not visited.
     * Otherwise images get their caption links rewritten, non-object elements their content links,
     * and include-style object elements are queued for rewriteElementReferences.
     */
    public final void rewriteChapter(Chapter chapter) {
        if (chapter.hasReference()) {
            String oldId = chapter.getStringAttribute("R_REF_CHAPTER_ID");
            if (StringUtils.isNotBlank(oldId)) {
                if (containsMapping(oldId)) {
                    oldId = resolveId(oldId);
                    chapter.setAttribute("R_REF_CHAPTER_ID", oldId);
                    chapter.save();
                }
            }
            return;
        }

        for (ChapterElement ele : chapter.getElements()) {
            if (ele.isImage()) {
                rewriteCaption(ele);
            } else if (!BookUtils.isObjectType(ele.getType())) {
                rewriteContent(ele);
            } else if (ele.getStyleType() == StyleType.INCLUDE) {
                addElement(ele);
            }
        }
    }

    private void rewriteCaption(ChapterElement element) {
        // rewriteLinks returns null when nothing changed, so unchanged elements are not saved.
        String caption = anchorRewriter.rewriteLinks(element.getConfigString("caption", null));
        if (caption != null) {
            element.setConfig("caption", caption);
            element.save();
        }
    }

    private void rewriteContent(ChapterElement element) {
        String content = anchorRewriter.rewriteLinks(element.getContent());
        if (content != null) {
            element.setContent(content);
            element.save();
        }
    }

    public final void rewriteElementReferences() {
        // Only elements whose content actually changed are saved.
        ReferenceRewriter rewriter = new ReferenceRewriter(this);
        for (ChapterElement element : elements) {
            ChapterElement ele = rewriter.rewriteReferences(element);
            if (ele != null) {
                ele.save();
            }
        }
    }

    public final void rewriteVisualPages() {
        for (Book book : books) {
            if (book.isVisual()) {
                rewriteVisualBook(book);
            }
        }
    }

    private void rewriteVisualBook(Book book) {
        VisualPage.findByBook(book).forEach(this::rewriteVisualPage);
    }

    private void rewriteVisualPage(VisualPage page) {
        String parentId = page.getStringAttribute("R_PARENT_ID");
        if (StringUtils.isNotBlank(parentId)) {
            // A parent id with no mapping is left as it is.
            String newId = resolveId(parentId);
            if (newId != null) {
                page.setAttribute("R_PARENT_ID", newId);
                page.save();
            }
        }
    }
}
