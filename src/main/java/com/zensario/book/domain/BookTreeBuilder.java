/*
 * Turns a book's ordered chapters into a JSON tree in which each part node holds the chapters
 * after it in a "chapters" array. toEditTree and buildTree wrap the book in a BookHolder and hand
 * it to toNodes. toSelectTree takes the edit tree and renames id/title to value/name, exposing the
 * nested list also as "children".
 */
package com.zensario.book.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains logic to create a chapters tree
 *
 */
public final class BookTreeBuilder  {

	/**
	 * When true, a node whose ORIGINAL_ID config is non-blank gets that value under "id",
	 * replacing the id written by toJson.
	 */
	private final boolean includeOriginalIds;
	
	public BookTreeBuilder() {
		this(false);
	}
	
	public BookTreeBuilder(boolean includeOriginalIds) {
		this.includeOriginalIds = includeOriginalIds;
	}
	
	public final JsonArray toSelectTree(Book book) {
		JsonArray rs = toEditTree(book);
		// toNodes nests at most one level below a part, so renaming the top entries and their
		// children reaches every node.
		rs.forEachObject(e -> {
			e.putString("value", e.getString("id"));
			e.remove("id");
			e.putString("name", e.getString("title"));
			e.remove("title");
			if (e.hasKey("chapters")) {
				e.putValue("children", e.getValue("chapters"));
				e.forEachObject("children", c -> {
					c.putString("value", c.getString("id"));
					c.remove("id");
					c.putString("name", c.getString("title"));
					c.remove("title");
				});
			}
		});
		return rs;
	}
	
	public final JsonArray toEditTree(Book book) {
		return buildTree(book, null, ExportType.EDIT);
	}

	public final JsonArray toNodes(BookHolder bookHolder) {
		JsonArray tree = new JsonArray();
		JsonObject part = null;
		boolean inAppendixPart = false;
		// part is the currently open part node. For Part A, Chapter 1, Back matter B, the result
		// is A{chapters:[1]}, then B at top level.
		for (Chapter c : bookHolder.getChapters()) {
			JsonObject obj = c.toJson(JsonMode.SIMPLE);
			String title = c.resolveTitle(TextMode.PLAIN_TITLE);
			obj.putString("title", title);
			obj.putString("href", bookHolder.getChapterPath(c));
			if (includeOriginalIds) {
				String originalId = c.getConfigString("ORIGINAL_ID", null);
				if (StringUtils.isNotBlank(originalId)) {
					obj.putString("id", originalId);
				}
			}
			if (c.hasReference()) {
				obj.putBoolean("referenced", true);
			}
			// An always-top chapter closes any open part, so the chapters after it go to the top
			// level until the next part.
			if (c.isAlwaysTop()) {
				part = null;
				tree.addValue(obj);
			} else if (c.isPart()) {
				part = obj;
				tree.addValue(obj);
				inAppendixPart = c.isAppendixPart();
			} else if (part != null) {
				// Appendices inside an appendix part stay nested. This test comes before the
				// back-matter check, so it wins when an appendix is also back matter.
				if (c.isAppendix() && inAppendixPart) {
					part.getOrCreateArray("chapters").addValue(obj);
				} else if (c.isBackMatter()) {
					part = null;
					tree.addValue(obj);
				} else {
					part.getOrCreateArray("chapters").addValue(obj);
				}
			} else {
				// Chapters before the first part, or after a part was closed, sit at the top
				// level.
				tree.addValue(obj);
			}
		}
		return tree;
	}
	
	public final JsonArray buildTree(Book book, Publishing publishing, ExportType type) {
		BookHolder bookHolder = new BookHolder(book, publishing, type);
		return toNodes(bookHolder);
	}
}
