/*
 * Lists field-level changes between two element versions, treating a null element as empty. Type,
 * content, alias and config are compared, and only differing fields are added. Content differences
 * go through TextDiffer and are flagged html=true, while other fields keep raw values with
 * html=false. addTextDiff attaches a whole-content text diff, which ElementChangeDiffer uses for
 * ADD and DELETE entries.
 */
package com.zensario.branch.domain;

import com.zensario.base.tool.diff.DiffResult;
import com.zensario.base.tool.diff.TextDiffer;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.Objects;

final class ElementFieldDiffer {

	final JsonArray diffElements(final ChapterElement base, final ChapterElement current) {
		final JsonArray result = new JsonArray();
		addFieldChange(result, "type", typeOf(base), typeOf(current));
		final String baseContent = contentText(base);
		final String currentContent = contentText(current);
		// Null or missing content reads as "", so a null element compared with an empty-content
		// element shows no content change.
		if (!Objects.equals(baseContent, currentContent)) {
			final DiffResult diff = new TextDiffer(baseContent, currentContent).diff();
			result.addValue(new JsonObject("field", "content", "html", Boolean.TRUE, "base", diff.getOldText(), "current", diff.getNewText()));
		}
		addFieldChange(result, "alias", aliasOf(base), aliasOf(current));
		final String baseConfig = configJson(base);
		final String currentConfig = configJson(current);
		// Config is compared as serialized JSON, with "{}" standing for a missing element.
		if (!Objects.equals(baseConfig, currentConfig)) {
			addFieldChange(result, "config", baseConfig, currentConfig);
		}
		return result;
	}

	final void addTextDiff(final JsonObject change, final ChapterElement base, final ChapterElement current) {
		if (base == null && current == null) {
			return;
		}
		final DiffResult diff = new TextDiffer(contentText(base), contentText(current)).diff();
		change.putObject("textDiff", textDiff -> {
			textDiff.putString("base", diff.getOldText());
			textDiff.putString("current", diff.getNewText());
		});
	}

	private static void addFieldChange(final JsonArray result, final String field, final String base, final String current) {
		if (!Objects.equals(base, current)) {
			result.addValue(new JsonObject("field", field, "html", Boolean.FALSE, "base", base, "current", current));
		}
	}

	/**
	 * A null element yields "", so against any non-empty type a missing element shows as a type
	 * change.
	 */
	private static String typeOf(final ChapterElement element) {
		return element == null ? "" : element.getType();
	}

	private static String contentText(final ChapterElement element) {
		return element == null || element.getContent() == null ? "" : element.getContent();
	}

	private static String aliasOf(final ChapterElement element) {
		return element == null || element.getAlias() == null ? "" : element.getAlias();
	}

	private static String configJson(final ChapterElement element) {
		return element == null ? "{}" : JsonStringifier.toJson(element.getConfigObject());
	}

}
