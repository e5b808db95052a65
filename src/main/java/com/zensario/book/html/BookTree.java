/*
 * Builds a JSON tree of the documents attached to one label, grouped as book, then chapter, then
 * element or clip. The constructor loads the label's target ids and any per-target descriptions.
 * buildTree matches those ids against books, chapters, clips and chapter elements, pulling in
 * unlabeled parent books and chapters so each labeled item has a path. It then hides nodes created
 * after their book's time tag and renders each top-level node through TreeNode.toJson. An
 * id-to-node map shared by all steps lets later steps reuse a book or chapter node instead of
 * creating another.
 */
package com.zensario.book.html;

import com.zensario.api.domain.LabelManager;
import com.zensario.api.domain.LabelMap;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.video.domain.Clip;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class BookTree {

    private static final Logger logger = Logger.getLogger(BookTree.class.getName());

    /**
     * Every target id of the label; buildTree matches it against book, chapter, clip and element
     * ids alike.
     */
    private final Set<String> bookIds;
    /**
     * Target id to the description stored on its label mapping, read only when element nodes are
     * built.
     */
    private final Map<String, String> descriptions = new HashMap<>();

    public BookTree(String labelId) {
        bookIds = LabelManager.getInstance().getTargetIdsOfLabel(labelId);
        // Descriptions that are blank are not stored, so the matching element node is rendered
        // without a description key.
        ModelQueries.forEach(LabelMap.class, q -> q.addEqual("R_LABEL_ID", labelId),
                lm -> {
                    String desc = lm.getStringAttribute("R_DESCRIPTION");
                    if (StringUtils.isNotBlank(desc)) {
                        descriptions.put(lm.getStringAttribute("R_TARGET_ID"), desc);
                    }
                });
    }

    public final JsonArray buildTree() {
        JsonArray tree = new JsonArray();
        // A label with no targets yields an empty array without running any query.
        if (bookIds.isEmpty()) {
            return tree;
        }

        Map<String, TreeNode> map = new HashMap<>();
        // Synthetic root with no id or type; only its children are rendered, so its own fields
        // never reach the JSON.
        TreeNode root = new TreeNode();
        for (Book book : ModelQueries.findAll(Book.class, q -> q.addInValues("R_ID", bookIds), OrderBy.asc("R_TITLE"))) {
            TreeNode bn = new TreeNode(book, true);
            map.put(book.getId(), bn);
            root.children.add(bn);
            bn.parent = root;
        }
        // Chapters whose own id is a target go under their book; if that book was not labeled,
        // resolveBook loads it and adds it as an unlabeled top-level node. A chapter whose book
        // cannot be found is dropped.
        for (Chapter chapter : ModelQueries.findAll(Chapter.class, q -> q.addInValues("R_ID", bookIds), OrderBy.asc("R_TITLE"))) {
            TreeNode book = resolveBook(map, chapter.getStringAttribute("R_BOOK_ID"), root);
            if (book != null) {
                TreeNode node = new TreeNode(chapter, true);
                book.children.add(node);
                node.parent = book;
                map.put(chapter.getId(), node);
            }
        }

        // Clips follow the same rule as chapters but are leaves.
        for (Clip clip : ModelQueries.findAll(Clip.class, q -> q.addInValues("R_ID", bookIds), OrderBy.asc("R_TITLE"))) {
            TreeNode book = resolveBook(map, clip.getStringAttribute("R_BOOK_ID"), root);
            if (book != null) {
                TreeNode node = new TreeNode(clip);
                book.children.add(node);
                node.parent = book;
                map.put(clip.getId(), node);
            }
        }

        // Any target not yet in the map is looked up as a chapter element; the map also holds
        // unlabeled books added by resolveBook, so those ids are excluded as well.
        Set<String> existingIds = map.keySet();
        Set<String> notExistingIds = new HashSet<>();
        for (String bookId : bookIds) {
            if (!existingIds.contains(bookId)) {
                notExistingIds.add(bookId);
            }
        }
        for (ChapterElement element : ChapterElementHelper.findElementsByIdSet(notExistingIds)) {
            String chapterId = element.getStringAttribute("R_CHAPTER_ID");
            // The element's chapter may be missing because it was not labeled; it is then loaded,
            // added as an unlabeled node (creating its book if needed) and cached so sibling
            // elements share it.
            TreeNode chapter = map.get(chapterId);
            if (chapter == null) {
                Chapter dbChapter = element.getChapter();
                TreeNode book = resolveBook(map, dbChapter.getStringAttribute("R_BOOK_ID"), root);
                if (book != null) {
                    chapter = new TreeNode(dbChapter, false);
                    book.children.add(chapter);
                    chapter.parent = book;
                    map.put(chapterId, chapter);
                }
            }
            // Elements whose book cannot be resolved are skipped.
            if (chapter != null) {
                TreeNode node = new TreeNode(element, descriptions);
                chapter.children.add(node);
                node.parent = chapter;
            }
        }

        if (!root.children.isEmpty()) {
            Map<String, Long> publishTimeMap = new HashMap<>();
            List<TreeNode> rootChildren = root.children;
            // This local set is separate from the field and holds only top-level book or article
            // ids, the keys used for the time tag lookup.
            Set<String> bookIds = new HashSet<>();
            rootChildren.forEach(n -> {
                if (n.type == DocumentType.BOOK || n.type == DocumentType.ARTICLE) {
                    bookIds.add(n.nodeId);
                }
            });
            // Each linked TIME_TAG publishing gives its book a cut-off time; if a book has
            // several, the one returned last overwrites the others in the map.
            List<Publishing> books = bookIds.isEmpty() ? Collections.emptyList() :
                    ModelQueries.findAll(Publishing.class,
                            q -> {
                                q.addEqual("R_TYPE", PublishingType.TIME_TAG);
                                q.addIsNotNull("R_LINK");
                                q.addInValues("R_BOOK_ID", bookIds);
                            });
            books.forEach(b -> publishTimeMap.put(b.getBookId(), b.getCreateTimeInMillis()));
            root.applyPublishTimes(publishTimeMap);
            // Re-sorted by title because unlabeled books added by resolveBook were appended after
            // the labeled ones, which were already in title order.
            root.children.sort(Comparator.comparing(n -> n.title));

            root.children.forEach(rc -> {
                JsonObject obj = rc.toJson();
                // Hidden nodes return null and are left out together with their subtrees.
                if (obj != null) {
                    tree.addValue(obj);
                }
            });
        }
        return tree;
    }

    /**
     * Returns the node for a book id, creating an unlabeled top-level node under parent on first
     * use and caching it; logs a warning and returns null when the book does not exist.
     */
    private static TreeNode resolveBook(Map<String, TreeNode> map, String id, TreeNode parent) {
        TreeNode book = map.get(id);
        if (book == null) {
            Book dbBook = BookUtils.findBookById(id);
            if (dbBook != null) {
                book = new TreeNode(dbBook, false);
                map.put(id, book);
                parent.children.add(book);
                book.parent = parent;
            }
        }
        if (book == null) {
            logger.warning(String.format("Book(%s) not founded", id));
        }
        return book;
    }
}
