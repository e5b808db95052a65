/*
 * Stored keyword with a name, a description and alternative spellings kept in a JSON object under
 * "alternativeKeywords". Alternatives arrive as newline-separated text from a form and are stored
 * as objects with a "keyword" field. They come back out either as CRLF-joined text for editing or
 * as a set for matching.
 */
package com.zensario.book.domain;

import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Keyword extends Model {

	private static final long serialVersionUID = 5523581588547436152L;

	private String name;

	private String description;

	/**
	 * Created lazily by getJson; the readers below treat null as "no alternatives".
	 */
	private JsonObject json;

	public static List<Keyword> listAll() {
		return ModelQueries.findAll(Keyword.class, OrderBy.asc("R_NAME"));
	}

	public String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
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
	 * Blank content removes the key entirely. Otherwise the array is rebuilt, replacing all
	 * previous alternatives.
	 */
	public final void setAlternativeKeywords(String content) {
		JsonObject json = getJson();
		if (StringUtils.isBlank(content)) {
			json.remove("alternativeKeywords");
		} else {
			json.putArray("alternativeKeywords", (array) -> { 
				// Example: "colour\nhue\n\n" with name "color" stores "colour" and "hue"; blank
				// lines are dropped, and each stored item is trimmed.
				String[] items = content.split("\n");
				for (String item : items) {
					if (StringUtils.isNotBlank(item) && !item.equals(name)) {
						array.addObject((object) -> {
							object.putString("keyword", StringUtils.trim(item)); 
						});
					}
				}
			});
		}
	}

	public String getAlternativeText() {
		if (json != null && json.hasKey("alternativeKeywords")) {
			StringBuilder text = new StringBuilder();
			for (JsonValue value : json.getArray("alternativeKeywords").getItems()) {
				JsonObject ak = (JsonObject) value;
				if (text.length() > 0) {
					// Joins with CRLF, so the text fed back through setAlternativeKeywords yields
					// the same list once trimmed.
					text.append("\r\n");
				}
				text.append(ak.getString("keyword"));
			}

			return text.toString();
		} else {
			return null;
		}
	}

	/**
	 * Returns a new set in which duplicate alternatives collapse; returns an immutable empty set
	 * when there are none.
	 */
	public Set<String> getAlternativeKeywords() {
		if (json != null && json.hasKey("alternativeKeywords")) {
			Set<String> keywords = new HashSet<>();
			for (JsonValue value : json.getArray("alternativeKeywords").getItems()) {
				JsonObject ak = (JsonObject) value;
				keywords.add(ak.getString("keyword"));
			}

			return keywords;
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
		// The text form goes out under "alternativeKeyword", and is null when there are no
		// alternatives.
		obj.putString("alternativeKeyword", getAlternativeText());
		return obj;
	}

}
