/*
 * Renders the difference between two revisions of a single chapter element as an HTML table inside
 * JSON. The table has a header row with both revision titles, a row with the left and right texts,
 * and a full-width row listing the kinds of change.
 */
package com.zensario.revision;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.BookUtils;
import com.zensario.book.diff.DiffResult;
import com.zensario.book.diff.ElementDiffer;
import com.zensario.book.diff.ElementDiffResultType;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonObject;

import java.util.Map;

public final class ElementDiffView {

	private final ChapterElement element;
	private final String leftTime;
	private final String rightTime;
	
	public ElementDiffView(ChapterElement element, String leftTime, String rightTime) {
		this.element = element;
		this.leftTime = leftTime;
		this.rightTime = rightTime;
	}

	public final JsonObject toJson() {
		ChapterElement rightElement;
		// Only the right side accepts the "current_time" token, which compares against the element
		// as it is now; the other right-side values are parsed as milliseconds.
		if("current_time".equals(rightTime)) {
			rightElement = element;
		}else {
			rightElement = element.getRevisionAtTime(Long.valueOf(Long.parseLong(rightTime)));
		}
	
		// leftTime must always be a numeric millisecond string, because it is passed straight to
		// Long.valueOf without any token check.
		ChapterElement leftElement = element.getRevisionAtTime(Long.valueOf(leftTime));
		DiffResult result = new ElementDiffer(leftElement, rightElement).diff();
		
		XmlWriter writer = new XmlWriter();
		
		writer.openTag("table", "class", "element_diff static_element");
		writer.openTag("tr");
		writer.openTag("th").appendText(BookUtils.getRevisionTitle(leftTime)).openTag("/th");
		writer.openTag("th").appendText(BookUtils.getRevisionTitle(rightTime)).openTag("/th");
		writer.openTag("/tr");

		writer.openTag("tr");
		writer.openTag("td");
		writer.appendText(result.getLeftText());
		writer.openTag("/td");
		
		writer.openTag("td");
		writer.appendText(result.getRightText());
		writer.openTag("/td");
		writer.openTag("/tr");

		writer.openTag("tr");
		// The change list spans both columns. When there are no change types the cell is left
		// empty, with no list written.
		writer.openTag("td", "colspan", "2");
		Map<ElementDiffResultType, String> types = result.getResultTypes();
		if(!types.isEmpty()) {
			writer.openTag("ul");
			for(ElementDiffResultType type : types.keySet()) {
				writer.openTag("li");
				writer.openTag("ui-message");
				writer.appendText(I18n.translate(type.getLabel()));
				String detail = types.get(type);
				if(detail!=null) {
					writer.appendText("(" + detail + ")");
				}
				writer.openTag("/ui-message");
				writer.openTag("/li");
			}
			writer.openTag("/ul");
		}
		writer.openTag("/td");
		writer.openTag("/tr");
		writer.openTag("/table");
		
		return new JsonObject("html", writer.toString());
	}
}
