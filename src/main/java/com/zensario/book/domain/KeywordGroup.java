/*
 * A named, localized group of keywords that targets either all documents or a chosen set.
 * Membership and targeting live in a JSON object: "keywords" holds objects with keyword ids,
 * "target" holds a DocumentTarget name, and "documents" holds selected book ids.
 * setTargetAndDocuments parses form checkboxes into that JSON and getDocuments reads it back.
 * toJson in FORM mode expands the ids into book summaries for editing.
 */
package com.zensario.book.domain;

import com.zensario.base.RequestContext;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class KeywordGroup extends Model {

	private static final long serialVersionUID = -3068256142342663857L;

	private String name;

	private Locale locale;

	private String description;

	private JsonObject json;

	public static List<KeywordGroup> listAll() {
		return ModelQueries.findAll(KeywordGroup.class, OrderBy.asc("R_NAME"));
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * With no stored locale, one is derived from the request language and cached in the field.
	 * Only ko, en, ja and zh map; other languages leave it null and it is re-checked on the next
	 * call. Example: a request in en-GB yields en_US.
	 */
	public Locale getLocale() {
		if (locale == null) {
			Locale locale = RequestContext.getLocale();
			if (locale != null) {
				switch (locale.getLanguage()) {
					case "ko":
						this.locale = new Locale(Locale.KOREAN.getLanguage());
						break;
					case "en":
						this.locale = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());
						break;
					case "ja":
						this.locale = new Locale(Locale.JAPANESE.getLanguage());
						break;
					case "zh":
						this.locale = new Locale(Locale.CHINESE.getLanguage());
						break;

				}
			}
		}

		return this.locale;
	}

	public final void setLocale(Locale locale) {
		this.locale = locale;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public JsonObject getJson() {
		if (json == null) {
			json = new JsonObject();
		}
		return json;
	}

	/**
	 * Linear scan comparing keyword ids as strings. Returns false when there is no JSON or no
	 * keyword list.
	 */
	public boolean containsKeyword(Keyword keyword) {
		if (json == null) {
			return false;
		}

		if (json.hasKey("keywords")) {
			return json.getArray("keywords").getItems().stream().anyMatch((value) -> {
				JsonObject kw = (JsonObject) value;
				return keyword.getId().equals(kw.getString("id"));
			});
		} else {
			return false;
		}
	}

	/**
	 * Appends without a membership check, so adding twice stores the id twice; removeKeyword
	 * clears every copy.
	 */
	public final void addKeyword(Keyword keyword) {
		if (json == null) {
			json = new JsonObject();
		}

		JsonArray array = json.getOrCreateArray("keywords"); 
		array.addObject((object) -> {
			object.putString("id", keyword.getId());
		});
	}

	/**
	 * Builds a filtered copy and puts it back, dropping every entry with the keyword's id.
	 */
	public final void removeKeyword(Keyword keyword) {
		JsonArray array = json.getOrCreateArray("keywords");

		JsonArray newArray = new JsonArray();
		array.getItems().forEach((value) -> {
			JsonObject kw = (JsonObject) value;
			if (!kw.getString("id").equals(keyword.getId())) {
				newArray.addValue(value);
			}
		});

		json.putValue("keywords", newArray);
	}

	/**
	 * Loads every keyword and then keeps those in this group, scanning the group's list once per
	 * keyword.
	 */
	public List<Keyword> getKeywords() {
		return Keyword.listAll().stream().filter(this::containsKeyword).collect(Collectors.toList());
	}

	public DocumentTarget getTarget() {
		if (json != null && json.hasKey("target")) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			return DocumentTarget.valueOf(json.getString("target"));
		} else {
			return DocumentTarget.ALL;
		}
	}

	/**
	 * Expects "all" or keys of the form "doc_<id>" with boolean values. Example: {all:false,
	 * doc_abc:true, doc_xyz:false} gives target SELECTED with documents [abc]. With "all" true or
	 * nothing checked, the target is ALL and "documents" is removed. A null object changes
	 * nothing.
	 */
	public final void setTargetAndDocuments(JsonObject object) {
		if (object == null) {
			return;
		}

		JsonObject json = getJson();
		Set<String> docs = new HashSet<>();
		if (!object.isTrue("all")) {
			object.getKeys().forEach((k) -> {
				if (k.startsWith("doc_")) {
					if (object.isTrue(k)) {
						// substring(4) strips the "doc_" prefix.
						docs.add(k.substring(4));
					}
				}
			});
		}

		if (docs.isEmpty()) {
			json.putEnum("target", DocumentTarget.ALL);
			json.remove("documents");
		} else {
			json.putEnum("target", DocumentTarget.SELECTED);
			json.putArray("documents", (array) -> {
				docs.forEach(array::addString);
			});
		}
	}

	public Set<String> getDocuments() {
		// Ids are returned only for SELECTED; the ALL target yields an empty set.
		if (getTarget() != DocumentTarget.SELECTED) {
			return Collections.emptySet();
		}

		JsonArray array = getJson().getArray("documents");
		if (array != null && !array.isEmpty()) {
			return array.getItems().stream().map(Object::toString).collect(Collectors.toSet());
		} else {
			return Collections.emptySet();
		}
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject obj = new JsonObject();
		obj.putString("id", getId());
		obj.putString("name", name);
		obj.putString("description", description);
		if (mode == JsonMode.FORM) {
			obj.putLocale("locale", locale);
			// Reads the raw stored string. When no target is stored, "all" is false, but
			// getDocuments then returns empty, so no documents are listed.
			obj.putBoolean("all", "ALL".equals(getJson().getString("target")));

			if (!obj.isTrue("all")) {
				Set<String> docs = getDocuments();
				if (!docs.isEmpty()) {
					obj.putArray("documents", (array) -> {
						// Loads the selected books sorted by title. Ids that no longer match a
						// book simply do not appear.
						ModelQueries.forEach(Book.class, (condition) -> {
							condition.addInValues("R_ID", docs);
						}, OrderBy.asc("R_TITLE"), (book) -> {
							array.addValue(book.toJson(JsonMode.SIMPLE));
						});
					});
				}
			}
		}

		return obj;
	}

}
