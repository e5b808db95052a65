/*
 * Represents one node of an outline tree and turns it into book content. Parent and child links
 * exist only in memory, set by addChild while Outline.getTops links loaded rows. getType,
 * toTreeJson and addToBook all read that tree. addToBook makes a Chapter for a top item and,
 * unless it is a part, writes its descendants as heading elements in depth-first order through
 * createElement.
 */
package com.zensario.book.outline;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterType;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * OutlineItem model.
 */
public class OutlineItem extends Model {
	private static final long serialVersionUID = -4013707373893899012L;

	public static OutlineItem findById(String id) {
		return ModelQueries.findById(OutlineItem.class, id);
	}

	/**
	 * Siblings are matched on R_PARENT_ID alone, so a stored item matches itself too.
	 */
	public static List<OutlineItem> findSiblings(OutlineItem item) {
		return ModelQueries.findAll(OutlineItem.class, c -> c.addEqual("R_PARENT_ID", item.getStringAttribute("R_PARENT_ID")));
	}

	private String title;
	private ChapterType type;
	private OutlineItem parent;
	private List<OutlineItem> children;

	public String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The type depends on position. An item with no parent keeps PART, CHAPTER, PREFACE or
	 * APPENDIX and otherwise counts as CHAPTER. A direct child of a PART is a CHAPTER, and any
	 * other child has no type. Example: PART > item > item gives PART, CHAPTER, null. An item
	 * never linked by addChild is treated as a top item.
	 */
	public ChapterType getType() {
		if (parent == null) {
			if (type == ChapterType.PART || type == ChapterType.CHAPTER || type == ChapterType.PREFACE || type == ChapterType.APPENDIX) {
				return type;
			}
			return ChapterType.CHAPTER;
		}
		if (parent.getType() == ChapterType.PART) {
			return ChapterType.CHAPTER;
		}
		return null;
	}

	public final void setType(ChapterType type) {
		this.type = type;
	}

	public final void setParent(OutlineItem parent) {
		this.parent = parent;
	}

	/**
	 * The list is created lazily, so leaves keep children null, which toTreeJson and addToBook
	 * test to skip empty branches.
	 */
	public final void addChild(OutlineItem child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		child.setParent(this);
		children.add(child);
	}

	public List<OutlineItem> getChildren() {
		if (children == null) {
			return Collections.emptyList();
		}
		return children;
	}

	@Override
	public void delete() {
		// Children found by R_PARENT_ID are deleted through this same method, so the whole subtree
		// goes depth first before this row.
		ModelQueries.forEach(OutlineItem.class, c -> c.addEqual("R_PARENT_ID", getId()), OutlineItem::delete);

		super.delete();
	}

	public final JsonObject toTreeJson() {
		JsonObject json = new JsonObject();
		json.putString("id", getId());
		json.putString("title", title);
		json.putEnum("type", getType());

		// Leaves get no children key at all.
		if (children != null) {
			json.putArray("children", array -> children.forEach(i -> array.addValue(i.toTreeJson())));
		}

		return json;
	}

	/**
	 * sort is stored as R_SORT on the new chapter. The chapter's type comes from getType, so the
	 * item must already be linked into its tree for a PART or a chapter under a part to be typed
	 * correctly.
	 */
	public final void addToBook(Book book, int sort) {
		Chapter chapter = new Chapter();
		chapter.setTitle(getTitle());
		chapter.setType(getType());
		chapter.setAttribute("R_SORT", sort);
		book.addChapter(chapter);

		// If it is a part, don't create an element.
		if (children == null || chapter.isPart()) {
			return;
		}

		// prev threads through the loop, so each child's element follows the last element written
		// for the previous child's subtree.
		ChapterElement prev = null;
		for (OutlineItem child : children) {
			prev = child.createElement(chapter, prev, 1);
		}
	}

	private ChapterElement createElement(Chapter chapter, ChapterElement prev, int depth) {
		// Depths 1 to 5 map by name to HEADING1 through HEADING5 and anything deeper becomes
		// HEADLINE. Example: a grandchild of the chapter item has depth 2 and gets HEADING2.
		StyleType styleType = (depth > 5 ? StyleType.HEADLINE : StyleType.valueOf("HEADING" + depth));

		ChapterElement element = new ChapterElement();
		element.setContent(getTitle());
		element.setStyleType(styleType);
		element.setChapter(chapter);

		// Passes the id of the element created just before this one, or null for the chapter's
		// first element.
		element.recordChange(prev == null ? null : prev.getId(), null, false);

		// Create children; the last created descendant is returned
		if (children != null && !children.isEmpty()) {
			ChapterElement p = element;

			for (OutlineItem child : children) {
				p = child.createElement(chapter, p, depth + 1);
			}
			// Returning the last descendant lets the next sibling chain after this whole subtree,
			// not after this element.
			return p;
		}

		return element;
	}

}
