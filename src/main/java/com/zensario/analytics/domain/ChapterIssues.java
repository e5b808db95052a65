/*
 * Collects one chapter's problems for a DocumentAnalytics run, keeping a separate ElementError
 * list for each kind of problem. Each add method appends an error carrying the element id, plus
 * any detail text, and also bumps the analytics counters through recordElementCount, so the lists
 * and counters grow together. JSON issues are gathered separately and only receive the chapter id
 * and title when writeIssues copies them into a caller's array.
 */
package com.zensario.analytics.domain;

import com.zensario.ErrorType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class ChapterIssues {
	final DocumentAnalytics analytics;
	final Chapter chapter;
	/**
	 * DocumentAnalytics.analyze fills this list directly with each image's content and mode;
	 * unlike the add methods, nothing is counted for it.
	 */
	final List<ElementError> images = new ArrayList<>();
	final List<ElementError> inlineImages = new ArrayList<>();
	final List<ElementError> references = new ArrayList<>();
	final List<ElementError> unescapedContents = new ArrayList<>();
	final List<ElementError> illegalHtmlStructures = new ArrayList<>();
	final List<ElementError> unnecessaryWhiteSpaces = new ArrayList<>();
	final List<ElementError> illegalIncludes = new ArrayList<>();
	final List<ElementError> illegalChapters = new ArrayList<>();
	final List<ElementError> emptyContents = new ArrayList<>();
	final List<ElementError> illegalConfigs = new ArrayList<>();
	final List<JsonObject> jsonIssues = new ArrayList<>();

	ChapterIssues(DocumentAnalytics analytics, Chapter chapter) {
		this.analytics = analytics;
		this.chapter = chapter;
	}

	/**
	 * Tag text is checked against "img" before "a", and only the first quoted value after the
	 * attribute is kept. Example: for img src="p.png" the search hits at 4, start moves to 9 and
	 * the next quote is at 14, so the reference is p.png.
	 */
	final void addInlineReference(ChapterElement element, String tag) {
		if (tag == null)
			return;

		// 内联图片
		if (tag.startsWith("img")) {
			String search = "src=" + "\"";
			int start = tag.indexOf(search);
			// Requires the attribute after position 0, which holds for a tag starting with the tag
			// name; with no closing quote, the reference runs to the end of the tag.
			if (start > 0) {
				start += search.length();
				int end = tag.indexOf("\"", start);
				if (end < 0)
					end = tag.length();
				String id = element.getId();
				String reference = tag.substring(start, end);
				inlineImages.add(new ElementError(this, id, reference));
				analytics.recordElementCount(chapter, element, DocumentAnalyticsType.INLINE_IMAGE);
			}

		} else if (tag.startsWith("a")) {
			// 内联链接
			String search = "href" + "=" + "\"";
			// Same extraction as the image branch, but it reads href and counts a REFERENCE
			// instead of an INLINE_IMAGE.
			int start = tag.indexOf(search);
			if (start > 0) {
				start += search.length();
				int end = tag.indexOf("\"", start);
				if (end < 0)
					end = tag.length();
				String id = element.getId();
				String reference = tag.substring(start, end);
				references.add(new ElementError(this, id, reference));
				analytics.recordElementCount(chapter, element, DocumentAnalyticsType.REFERENCE);
			}
		}
	}

	final void addUnescapedContent(ChapterElement element, String ln) {
		unescapedContents.add(new ElementError(this, element.getId(), ln));
		analytics.recordElementCount(chapter, element, DocumentAnalyticsType.UNESCAPED_CONTENT);
	}

	final void addIllegalHtmlStructure(ChapterElement element) {
		illegalHtmlStructures.add(new ElementError(this, element.getId()));
		analytics.recordElementCount(chapter, element, DocumentAnalyticsType.ILLEGAL_HTML_STRUCTURE);
	}

	final void addUnnecessaryWhiteSpace(ChapterElement element) {
		unnecessaryWhiteSpaces.add(new ElementError(this, element.getId()));
		analytics.recordElementCount(chapter, element, DocumentAnalyticsType.UNNECESSARY_WHITE_SPACE);
	}

	final void addIllegalInclude(ChapterElement element, String section) {
		illegalIncludes.add(new ElementError(this, element.getId(), section));
		analytics.recordElementCount(chapter, element, DocumentAnalyticsType.ILLEGAL_INCLUDE);
	}

	final void addEmptyContent(ChapterElement element) {
		emptyContents.add(new ElementError(this, element.getId()));
		analytics.recordElementCount(chapter, element, DocumentAnalyticsType.EMPTY_CONTENT);
	}

	/**
	 * The id and type are written only when the chapter is set; the attribute object, when given,
	 * is nested under "attribute".
	 */
	final void addJsonIssue(ElementError element, ErrorType type, JsonObject attribute) {
		jsonIssues.add(JsonConverter.buildObject(json1 -> {
			if (chapter != null) {
				json1.putString("id", element.name);
				json1.putEnum("type", type);
			}
			if (attribute != null)
				json1.putValue("attribute", attribute);
		}));
	}

	/**
	 * Each stored object is changed in place to gain chapterId and a plain title with markdown
	 * removed, then appended; a second call stamps and appends the same objects again.
	 */
	final void writeIssues(JsonArray issuesJson) {
		jsonIssues.forEach(issueJson -> {
			issueJson.putString("chapterId", chapter.getId());
			issueJson.putString("chapterTitle", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
			issuesJson.addValue(issueJson);
		});
	}
}
