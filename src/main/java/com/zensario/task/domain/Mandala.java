/*
 * Node in a tree of goals linked by R_PARENT_ID, whose root's parent is a book id.
 */
package com.zensario.task.domain;

import com.zensario.book.domain.Book;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

@SuppressWarnings("serial")
public class Mandala extends Model {
	
	/**
	 * Deletes bottom up: first nodes whose parent is a child of the root, while those children
	 * still exist for the subquery to find, then the root's children, then the root itself. Only
	 * these three levels are removed.
	 */
	public static void deleteByBook(Book book) {
		Mandala root = ModelQueries.findOne(Mandala.class, condition -> {
			condition.addEqual("R_PARENT_ID", book.getId());
		});
		ModelQueries.delete(Mandala.class, condition -> {
			condition.addInSubquery("R_PARENT_ID", "R_ID", "R_MANDALA", sub -> {
				sub.addEqual("R_PARENT_ID", root.getId());
			});
		});
		ModelQueries.delete(Mandala.class, condition -> {
			condition.addEqual("R_PARENT_ID", root.getId());
		});
		root.delete();
	}

	private MandalaType type;

	private String name;

	public final void setType(MandalaType type) {
		this.type = type;
	}

	public boolean isMainGoal() {
		return type == MandalaType.MAIN_GOAL;
	}

	public boolean isCategory() {
		return type == MandalaType.CATEGORY;
	}

	public final void setName(String name) {
		this.name = name;
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject json = new JsonObject();
		String id = getId();
		json.putString("id", id);
		json.putEnum("type", type);
		json.putInt("sort", getIntAttribute("R_SORT"));
		json.putString("name", name);
		json.putString("color", getConfigString("color", null));
		// In VIEW mode MAIN_GOAL and CATEGORY nodes nest their children, ordered by R_SORT, and
		// each child expands the same way recursively.
		if (mode == JsonMode.VIEW && (type == MandalaType.MAIN_GOAL || type == MandalaType.CATEGORY)) {
			json.putArray("children", array -> {
				ModelQueries.forEach(Mandala.class, condition -> {
					condition.addEqual("R_PARENT_ID", id);
				}, OrderBy.asc("R_SORT"), mandala -> {
					array.addValue(mandala.toJson(mode));
				});
			});
		}
		return json;
	}

}
