/*
 * Diagnostic views of documents for admins. all counts every book by type, and counts books,
 * articles and blogs by split key. book, chapter and element return simple JSON, the config and
 * the split key for one record. chapter also counts the chapter's rows in ten indexed tables and
 * in their _R, _L and _L_R companions. These counts go through getElementsCount, which takes a
 * pooled connection for each query.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ChapterTables;
import com.zensario.model.ModelQueries;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DocumentDebugController extends BaseController {

	@AccessControl2(
			roles = { Role.ADMIN }
	)
	public JsonObject all() {
		JsonObject json = new JsonObject();
		JsonObject types = new JsonObject();
		json.putValue("types", types);
		JsonObject splitKeys = new JsonObject();
		json.putValue("splitKeys", splitKeys);

		for(Book book : ModelQueries.findAll(Book.class)) {
			String type = book.getType().toString();
			// The first occurrence of a type stores 1 and each later one adds 1; for example,
			// three books of one type give 3 under that type's name.
			types.putInt(type, types.hasKey(type) ? types.getInt(type) + 1 : 1);
			if(book.isBook() || book.isArticle() || book.isBlog()) {
				// The split key becomes a string so it can be used as a JSON object key.
				String splitKey = Integer.toString(book.getSplitKey());
				splitKeys.putInt(splitKey, splitKeys.hasKey(splitKey) ? splitKeys.getInt(splitKey) + 1 : 1);
			}
		}
		return json;
	}

	@AccessControl2(
			roles = { Role.ADMIN }
	)
	public JsonObject book(Book book) {
		JsonObject json = new JsonObject();
		json.putValue("book", book.toJson(JsonMode.SIMPLE));
		json.putValue("config", book.getConfigObject());
		json.putInt("splitKey", book.getSplitKey());
		return json;
	}

	@AccessControl2(
			roles = { Role.ADMIN }
	)
	public JsonObject chapter(Chapter chapter) {
		JsonObject json = new JsonObject();
		Book book = chapter.getBook();
		json.putValue("chapter", chapter.toJson(JsonMode.SIMPLE));
		json.putValue("config", chapter.getConfigObject());
		json.putValue("book", book.toJson(JsonMode.SIMPLE));
		json.putInt("splitKey", book.getSplitKey());
		// The ten table indexes run from 0 to 9, and each one is turned into a table name by
		// ChapterTables.
		for(int i = 0; i < 10; i++) {
			String tableName = ChapterTables.tableNameForIndex(i);
			// c1 counts element rows, c2 counts revision rows, c3 counts link rows tied to this
			// chapter's revision elements, and c4 counts link revision rows grouped under the
			// chapter id. Each condition has exactly one "?" placeholder.
			int c1 = getElementsCount(chapter, tableName, "R_CHAPTER_ID = ?");
			int c2 = getElementsCount(chapter, tableName + "_R", "R_CHAPTER_ID = ?");
			int c3 = getElementsCount(chapter, tableName + "_L", String.format("R_ID IN (SELECT R_CHAPTER_ELEMENT_ID FROM %s WHERE R_CHAPTER_ID = ?)", tableName + "_R"));
			int c4 = getElementsCount(chapter, tableName + "_L_R", "R_GROUP = ?");

			// A table index is reported only when at least one of its four counts is above zero,
			// under its index as a string key such as "3".
			if((c1 > 0) || (c2 > 0) || (c3 > 0) || (c4 > 0)) {
                String s = Integer.toString(i);
                json.putObject(s, v -> {
                    v.putString("tableName", tableName);
                    v.putInt("elementCount", c1);
                    v.putInt("elementRevisionCount", c2);
                    v.putInt("elementLinkCount", c3);
                    v.putInt("elementLinkRevisionCount", c4);
                });
            }
		}
		return json;
	}

	/**
	 * Table and condition are formatted straight into the SQL text, and only the first "?" is
	 * bound, to the chapter id. The method returns 0 when no row comes back and wraps any
	 * SQLException in a RuntimeException.
	 */
	public int getElementsCount(Chapter chapter, String tableName, String where) {
		int v = 0;
		Connection c = null;
		try {
			c = ConnectionPool.acquireConnection();
			try(PreparedStatement ps = c.prepareStatement(String.format("SELECT COUNT(*) FROM %s WHERE %s", tableName, where))) {
				ps.setString(1, chapter.getId());
				try(ResultSet rs = ps.executeQuery()) {
					if(rs.next()) {
						v = rs.getInt(1);
					}
				}
			}
		} catch(SQLException e) {
			throw new RuntimeException(e);
		} finally {
			// The connection is released in finally, so it is given back on both success and
			// failure.
			ConnectionPool.releaseConnection(c);
		}

		return v;
	}

	@AccessControl2(
			roles = { Role.ADMIN }
	)
	public JsonObject element(String elementId) {
		// An unknown element id gives a 404 before any JSON is built.
		ChapterElement element = ChapterElementHelper.findElementCached(elementId);
		if(element == null) {
			throw ErrorType.ERROR_404.newException();
		}
		JsonObject json = new JsonObject();
		Chapter chapter = element.getChapter();
		Book book = chapter.getBook();
		json.putValue("element", element.toJson(JsonMode.SIMPLE));
		json.putValue("config", element.getConfigObject());
		json.putValue("chapter", chapter.toJson(JsonMode.SIMPLE));
		json.putValue("book", book.toJson(JsonMode.SIMPLE));
		json.putInt("splitKey", book.getSplitKey());
		return json;
	}
}
