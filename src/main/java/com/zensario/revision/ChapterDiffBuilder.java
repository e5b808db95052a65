/*
 * Builds a side-by-side HTML diff of a chapter between two points in time and wraps it in JSON.
 * The constructor turns the start and end tokens into timestamps and computes the element diffs
 * once. toJson then writes a summary plus a three-column table: the old and new cells come from
 * renderCell, and the middle cell lists the kinds of change.
 */
package com.zensario.revision;

import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.BookUtils;
import com.zensario.book.diff.ChapterDiffer;
import com.zensario.book.diff.DiffColumnClasses;
import com.zensario.book.diff.DiffResult;
import com.zensario.book.diff.ElementDiffResultType;
import com.zensario.book.diff.HeadingNumberer;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.util.List;
import java.util.Map;

public final class ChapterDiffBuilder {

	private final User user;
	private final Chapter chapter;
	/**
	 * Holds either the token "current_time" or a millisecond timestamp string, as passed in.
	 */
	private final String endTime;
	/**
	 * Not final, because the "create_time" token is replaced by the chapter's creation time in
	 * milliseconds.
	 */
	private String startTime;
	private final List<DiffResult> diffs;
	/**
	 * Each column has its own numberer instance, and renderCell picks one based on which side it
	 * renders.
	 */
	private final HeadingNumberer newStyles = new HeadingNumberer();
	private final HeadingNumberer oldStyles = new HeadingNumberer();
	
	public ChapterDiffBuilder(User user, Chapter chapter, String startVersion, String endVersion) {
		this.user = user;
		this.chapter = chapter;
		endTime = endVersion;
		startTime = startVersion;
		
		long end;
		// "current_time" means now; any other end value must parse as epoch milliseconds, or
		// Long.parseLong throws NumberFormatException.
		if("current_time".equals(endTime)) {
			end = AppUtils.currentTimestamp().getTime();
		}else {
			end = Long.parseLong(endTime);
		}

		if("create_time".equals(startTime)) {
			startTime = Long.toString(this.chapter.getCreateTimeInMillis());
		}

		// The diffs are computed here, so toJson and renderCell only read the stored results.
		diffs = new ChapterDiffer(chapter).diffElements(Long.valueOf(startTime), end);
	}
	
	public final JsonObject toJson() {
		JsonObject json = new JsonObject();
		// Titles use the resolved start time, so a "create_time" request shows the actual creation
		// timestamp.
		json.putString("before", BookUtils.getRevisionTitle(startTime));
		json.putString("after", BookUtils.getRevisionTitle(endTime));
		json.putInt("count", diffs.size());
		// Moved results are counted at half weight using integer division. For example, 5 changed
		// results of which 2 are moved give 5 - 2/2 = 4, and 3 moved give 5 - 3/2 = 4.
		json.putLong("changedCount", diffs.stream().filter(DiffResult::isChanged).count() - diffs.stream().filter(DiffResult::isMoved).count() / 2);
		
		XmlWriter writer = new XmlWriter();
		writer.openTag("table", "class", "diff_table");
		for(DiffResult result : diffs) {
			// A null class value is passed for unchanged rows.
			writer.openTag("tr", "class", result.isChanged() ? "changed" : null);
			
			DiffColumnClasses columnClasses = new DiffColumnClasses(result);
			
			// *** left ***
			writer.openTag("td", "class", columnClasses.getLeftColumn());
			writer.appendText(renderCell(result, true));
			writer.openTag("/td");
			
			// *** middle ***
			writer.openTag("td", "class", columnClasses.getMiddleColumn());
			Map<ElementDiffResultType, String> types = result.getResultTypes();
			if(!types.isEmpty()) {
				writer.openTag("ul");
				// Each kind of change becomes one translated list item, and its detail, when
				// present, is shown in parentheses after it.
				for(ElementDiffResultType type : types.keySet()) {
					writer.openTag("li");
					writer.appendText(I18n.translate(type.getLabel()));
					String detail = types.get(type);
					if(detail!=null) {
						writer.appendText("(" + detail + ")");
					}
					writer.openTag("/li");
				}
				writer.openTag("/ul");
			}
			// The compare icon appears only when a user was supplied.
			if(user!=null) {
				writer.openTag("p").openTag("ui-icon").appendText("compare_arrows").openTag("/ui-icon").openTag("/p");
			}
			
			writer.openTag("/td");
			
			// *** right ***
			writer.openTag("td", "class", columnClasses.getRightColumn());
			writer.appendText(renderCell(result, false));
			writer.openTag("/td");
			
			writer.openTag("/tr");
		}
		writer.openTag("/table");
		json.putString("content", writer.toString());
		
		return json;
	}
	
	/**
	 * Puts the heading number right after the first "<p>" of the cell text. For example, numbering
	 * "2.1 " turns "<p>Scope</p>" into "<p>2.1 Scope</p>". The text is returned unchanged when the
	 * side has no element, the numberer returns null, or there is no "<p>".
	 */
	private String renderCell(DiffResult result, boolean left) {
		String text = left ? result.getLeftText() : result.getRightText();
		
		ChapterElement element = left ? result.leftElement : result.rightElement;
		if(element!=null) {
			String numbering = (left ? newStyles : oldStyles).formatNumbering(element.getStyleType());
			if(numbering!=null) {
				int index = text.indexOf("<p>");
				if(index!=-1) {
					index += 3;
					
					text = text.substring(0, index) + numbering + text.substring(index);
				}
			}
		}
		
		return text;
	}
}
