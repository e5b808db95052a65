/*
 * Serves a form for adding chapters to a book and saves the rows sent back from it. load passes
 * the book and the offered chapter types to the ChaptersForm view. save turns each row with a
 * title into a new Chapter and inserts it into the book's chapter list ahead of back matter. It
 * then renumbers R_SORT across the whole list and invalidates the book. Both methods need the
 * WRITER role and book ownership.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.license.MethodDescription;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CreateChaptersController extends BaseController {

	@AccessControl2(
			roles = { Role.WRITER },
			handler = BookAccessHandler.class,
			accessTypes = { AccessControlType.BOOK_OWNER }
	)
	@MethodDescription(
		description = "book"
	)
	public ViewResult load(Book book) {
		JsonObject viewData = new JsonObject();
		viewData.putValue("book", book.toJson(JsonMode.SIMPLE));
		viewData.putArray("types", json -> {
			// Only PART, CHAPTER and APPENDIX are offered, in this order, so no other chapter type
			// can be chosen in the form.
			for(ChapterType type : new ChapterType[] {
					ChapterType.PART, ChapterType.CHAPTER, ChapterType.APPENDIX }) {
				json.addValue(type.toJson());
			}
		});

		return new ViewResult("ChaptersForm", viewData);
	}

	@AccessControl2(
			roles = { Role.WRITER },
			handler = BookAccessHandler.class,
			accessTypes = { AccessControlType.BOOK_OWNER }
	)
	@Transactional
	public void save(Book book, JsonArray json) {
		// This list is edited in place by the inserts below, and its final order is what the loop
		// at the end writes into R_SORT.
		List<Chapter> chapters = book.getChapters();
		json.forEachObject(item -> {
			String title = item.getString("title");
			// A row whose title is missing or blank is skipped without any error, and no chapter
			// is created for it.
			if(StringUtils.isBlank(title)) {
				return;
			}

			Chapter chapter = new Chapter();
			chapter.setTitle(title);
			// valueOf throws for a type name that is not a ChapterType constant, which aborts the
			// whole save.
			chapter.setType(ChapterType.valueOf(item.getString("type")));
			chapter.setAlias(item.getString("alias"));
			book.addChapter(chapter);
			
			if(chapter.isAppendix()) {
				// appendices go before the first back-matter chapter that is not an appendix
				boolean added = false;
				for(int i = 0; i < chapters.size(); i++) {
				    Chapter c = chapters.get(i);
				    if(c.isBackMatter() && !c.isAppendix()) {
				        chapters.add(i, chapter);
				        added = true;
				        break;
				    }
				}
				if(!added) {
				    chapters.add(chapter);
				}
			}else {
				// other chapters go before the first back-matter chapter
				boolean added = false;
				for(int i = 0; i < chapters.size(); i++) {
				    Chapter c = chapters.get(i);
				    if(c.isBackMatter()) {
				        chapters.add(i, chapter);
				        added = true;
				        break;
				    }
				}
				if(!added) {
				    chapters.add(chapter);
				}
			}
		});

		// Positions are numbered from 1, and only chapters whose stored R_SORT differs are saved.
		// For example, [A=1, New, B=2] becomes New=2 and B=3; those two are saved and A is left as
		// it is.
		int order = 0;
		for(Chapter chapter : chapters) {
			order++;
			if(chapter.getIntAttribute("R_SORT") != order) {
				chapter.setAttribute("R_SORT", order);
				chapter.save();
			}
		}

		BookUtils.invalidateBook(book);
	}
}
