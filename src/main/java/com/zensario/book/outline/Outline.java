/*
 * Stores a named, localized outline and rebuilds its tree of OutlineItem rows on demand. getTops
 * loads every item whose R_OUTLINE_ID matches this outline and links each one under its parent
 * through addChild. It returns the items whose R_PARENT_ID is the outline's own id. toJson in VIEW
 * mode serializes that tree through toTreeJson. Deleting an outline removes its items by outline
 * id before the outline itself.
 */
package com.zensario.book.outline;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Outline model.
 */
public class Outline extends Model {
	private static final long serialVersionUID = -9070202313138472972L;

	public static final String ALL = "all";
	public static final String LIBRARY_SELECTED = "library_selected";

	public static Outline findById(String id) {
		return ModelQueries.findById(Outline.class, id);
	}

	private String name;
	private String description;
	private Locale locale;

	public String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The preferred locale is cached into the field on first call. toJson reads the field
	 * directly, so it sees this default only after this method has run.
	 */
	public Locale getLocale() {
		if (locale == null) {
			locale = AppUtils.getPreferredLocale();
		}
		return locale;
	}

	public final void setLocale(Locale locale) {
		this.locale = locale;
	}

	@Override
	public void delete() {
		// Items are deleted by their R_OUTLINE_ID before the outline row itself.
		ModelQueries.delete(OutlineItem.class, c -> c.addEqual("R_OUTLINE_ID", getId()));

		super.delete();
	}

	@Override
	public JsonObject toJson(JsonMode jsonMode) {
		JsonObject json = new JsonObject();
		json.putString("id", getId());
		json.putString("name", name);
		json.putLong("createTime", getCreateTimeInMillis());
		json.putLong("updateTime", getUpdateTimeInMillis());

		// FORM carries the raw locale and description for editing, VIEW carries the item tree, and
		// every other mode gives the locale's display name instead.
		if (jsonMode == JsonMode.FORM) {
			json.putLocale("locale", locale);
			json.putString("description", description);
		} else if (jsonMode == JsonMode.VIEW) {
			JsonArray items = new JsonArray();
			getTops().forEach(item -> items.addValue(item.toTreeJson()));
			json.putValue("items", items);
		} else {
			json.putString("locale", AppUtils.getLocaleDisplayName(locale));
		}
		return json;
	}

	public List<OutlineItem> getTops() {
		// LinkedHashMap keeps the order the rows arrive in, so tops and each children list follow
		// that order.
		Map<String, OutlineItem> itemMap = new LinkedHashMap<>();

		ModelQueries.forEach(OutlineItem.class, c -> c.addEqual("R_OUTLINE_ID", getId()), item -> {
			itemMap.put(item.getId(), item);
		});

		List<OutlineItem> tops = new ArrayList<>();

		// Linking runs only after every item is in the map, so a child seen before its parent
		// still finds it. Example: rows A (parent = outline), B (parent = A) and C (parent = X,
		// not in this outline) give tops [A] and A.children [B], and C is dropped.
		itemMap.values().forEach(item -> {
			String parentId = item.getStringAttribute("R_PARENT_ID");

			if (getId().equals(parentId)) {
				tops.add(item);
			} else {
				OutlineItem parent = itemMap.get(parentId);
				if (parent != null) {
					parent.addChild(item);
				}
			}
		});

		return tops;
	}

	@Override
	public String toString() {
		return String.format("%s/%s", getId(), getName());
	}

}
