package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

import java.util.List;
import java.util.logging.Logger;

/**
 * Looks up section based on provided element ID for MCP
 * 
 */
public class SectionLookup {

	private static final Logger logger = Logger.getLogger(SectionLookup.class.getName());

	/**
	 * Looks up section based on provided element ID for MCP
	 * 
	 * <p>(1) Asserts that element ID is provided
	 * <p>(2) Finds chapter element based on provided ID
	 *                              <i>(or {@link ErrorType#ELEMENT_NOT_EXIST} exception if not found)</i>
	 * <p>(3) Asserts that the referenced element is a heading
	 *                              <i>(or {@link ErrorType#NOT_HEADING_ELEMENT} exception if it is not)</i>
	 * <p>(4) Collects this heading and the elements after it until a heading whose type
	 *        does not sort after this one's is encountered
	 * <p>(5) Builds response as JSON document using elements found in the above step
	 * 
	 * @param params
	 * @return JSON response
	 */
	public static JsonObject getSection(JsonObject params) {
		String elementId = params.getString("elementId");
		if (null == elementId) {
			throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("elementId");
		}

		ChapterElement element = ChapterElementHelper.findElementCached(elementId);
		if (null == element) {
			throw ErrorType.ELEMENT_NOT_EXIST.newException();
		}

		Chapter chapter = element.getChapter();
		if (!element.isHeading()) {
			throw ErrorType.NOT_HEADING_ELEMENT.newException();
		}

		logger.info(String.format("get_section(%s)_by_%s", element, RequestContext.getUser()));

		List<ChapterElement> elements = chapter.getElements();
		// The element is expected to be in its own chapter's element list.
		int index = elements.indexOf(element);
		final String type = element.getType();

		return JsonResponse.buildResponse(chapter.getBook(), json -> {
			json.putArray("elements", sectionBody -> {
				// If no such heading follows, the section runs to the end of the chapter.
				for (int i = index; i < elements.size(); i++) {
					ChapterElement el = elements.get(i);
					// The starting heading is always included. The walk stops at the first later
					// heading whose type sorts at or before this one's as a string, so headings
					// that sort after it count as subsections.
					if (i > index &&
							el.isHeading() &&
							el.getType().compareTo(type) <= 0) {
						break;
					}
					sectionBody.addValue(el.toJson(JsonMode.MCP));
				}
			});
		});
	}

}
