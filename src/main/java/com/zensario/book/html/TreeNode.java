/*
 * A node of the label tree that BookTree builds: each constructor copies one kind of document's
 * id, plain title, creation time and labeled flag, and BookTree links parents and children through
 * the package fields. applyPublishTimes is run on the root before toJson, because toJson leaves
 * out each hidden node with its whole subtree.
 */
package com.zensario.book.html;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.DocumentType;
import com.zensario.json.JsonObject;
import com.zensario.video.domain.Clip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TreeNode {

    String nodeId;
    String title;
    private String description;
    /**
     * Set only by the Book constructor; other nodes keep null, so they write no type and never act
     * as the book in applyPublishTimes.
     */
    DocumentType type;
    private boolean labeled;


    TreeNode parent;
    final List<TreeNode> children = new ArrayList<>();
    private long createTimeMillis;
    private boolean hidden;

    TreeNode() {

    }

    TreeNode(Book book, boolean labeled) {
        nodeId = book.getId();
        title = book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD);
        type = book.getType();
        this.labeled = labeled;
        this.createTimeMillis = book.getCreateTimeInMillis();
    }

    TreeNode(Chapter chapter, boolean labeled) {
        nodeId = chapter.getId();
        title = chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD);
        this.labeled = labeled;
        this.createTimeMillis = chapter.getCreateTimeInMillis();
    }

    TreeNode(ChapterElement element, Map<String, String> descriptions) {
        nodeId = element.getId();
        // Only headings, images, tables and code get a title; other elements keep a null title.
        if (element.isHeading() || element.isImage() || element.isTable() || element.isCode()) {
            title = ChapterElementHelper.getElementText(element);
        }
        if (descriptions.containsKey(nodeId)) {
            description = descriptions.get(nodeId);
        }
        labeled = true;
        this.createTimeMillis = element.getCreateTimeInMillis();
    }

    TreeNode(Clip clip) {
        nodeId = clip.getId();
        title = clip.getTitle(TextMode.REMOVE_MD);
        labeled = true;
        this.createTimeMillis = clip.getCreateTimeInMillis();
    }

    /**
     * Walks up to the nearest book or article ancestor and hides this node if it was created after
     * that book's cut-off: with a cut-off of 1000, a node created at 1500 is hidden and one at
     * 1000 is kept. Top-level books have only the typeless root above them and are never hidden.
     * Children are visited whether or not this node is hidden.
     */
    public final void applyPublishTimes(Map<String, Long> publishTimeMap) {
        String bookId = null;
        TreeNode node = parent;
        while (node != null) {
            if (node.type == DocumentType.ARTICLE || node.type == DocumentType.BOOK) {
                bookId = node.nodeId;
                break;
            }
            node = node.parent;
        }
        if (bookId != null && publishTimeMap.containsKey(bookId) &&
                this.createTimeMillis > publishTimeMap.get(bookId)) {
            hidden = true;
        }
        if (!children.isEmpty()) {
            children.forEach(n -> n.applyPublishTimes(publishTimeMap));
        }
    }

    final JsonObject toJson() {
        if (hidden) {
            return null;
        }
        JsonObject obj = new JsonObject();
        obj.putString("id", nodeId);
        obj.putString("title", title);
        if (description != null) {
            obj.putString("description", description);
        }
        if (type != null) {
            obj.putEnum("type", type);
        }
        obj.putBoolean("labeled", labeled);

        // The children key is omitted for leaves; hidden children are dropped from the array.
        if (!children.isEmpty()) {
            obj.putArray("children", array -> children.forEach(node -> {
                JsonObject objNode = node.toJson();
                if (objNode != null) {
                    array.addValue(objNode);
                }
            }));
        }
        return obj;
    }
}
