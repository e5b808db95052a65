package com.zensario.book.domain;

import com.zensario.analytics.domain.Visit;
import com.zensario.api.domain.LabelManager;
import com.zensario.app.domain.Favorite;
import com.zensario.book.feedback.Feedback;
import com.zensario.book.feedback.FeedbackCache;
import com.zensario.book.feedback.FeedbackType;
import com.zensario.library.LibraryItem;
import com.zensario.model.ChapterTables;
import com.zensario.model.executor.BatchBuilder;
import com.zensario.task.domain.CategoryMap;
import com.zensario.task.domain.Todo;
import com.zensario.task.domain.TodoType;
import com.zensario.theme.StyleType;

public final class ChapterDeleter {

	public final void deleteChapter(Chapter chapter) {
		LabelManager.getInstance().unlinkTarget(chapter);		
		new LinkRemover().deleteByChapter(chapter);
		
		BatchBuilder bb = new BatchBuilder();
		
		// Category mappings exist to delete only for blog-type chapters.
		if (chapter.getType().isBlog()) {
			bb.addModel(CategoryMap.class, c -> {
				c.addEqual("TARGET_ID", chapter.getId());
			});
		}
		
		bb.addModel(ExportFile.class, c -> {
			c.addEqual("REFERENCE", chapter.getId());
		});
		bb.addModel(Favorite.class, c -> {
			c.addEqual("SUBJECT", chapter.getId());
		});
		bb.addModel(Todo.class, c -> {
			c.addInSubquery("DESCRIPTION", "ID", "FEEDBACK", c1 -> {
				c1.addEqual("SUBJECT", chapter.getId());
				c1.addEqual("TYPE", FeedbackType.CHANGE_REQUEST);
			});
			c.addEqual("SUBJECT", chapter.getAttribute("R_BOOK_ID"));
			c.addEqual("TYPE", TodoType.CHANGE_REQUEST);
		});		
		bb.addModel(Todo.class, c -> {
			c.addInSubquery("DESCRIPTION", "ID", "CHAPTER_ELEMENT", c1 -> {
				c1.addEqual("CHAPTER_ID", chapter.getId());
				c1.addEqual("TYPE", StyleType.PROOFREADING.toString().toLowerCase());
			});
			c.addEqual("SUBJECT", chapter.getAttribute("R_BOOK_ID"));
			c.addEqual("TYPE", TodoType.PROOFREADING);			
		});
		// The book's feedback cache is evicted while the batch is being built, before the feedback
		// rows are actually deleted.
		FeedbackCache.getInstance().evict(chapter.getStringAttribute("R_BOOK_ID"));
		bb.addModel(Feedback.class, c -> {
			c.addEqual("SUBJECT", chapter.getId());
		});
		bb.addModel(LibraryItem.class, c -> {
			c.addEqual("URL", chapter.getId());
			c.addEqual("BOOK_ID", chapter.getAttribute("R_BOOK_ID"));
		});
		// Library items may point at an element of the chapter rather than the chapter itself, so
		// a second pass matches URL against the chapter's element ids.
		bb.addModel(LibraryItem.class, c -> {
			c.addInSubquery("URL", "ID", "CHAPTER_ELEMENT", c1 -> {
				c1.addEqual("CHAPTER_ID", chapter.getId());
			});
			c.addEqual("BOOK_ID", chapter.getAttribute("R_BOOK_ID"));
		});
		bb.addModel(SeeAlso.class, c -> {
			c.addEqual("CHAPTER_ID", chapter.getId());
		});
		bb.addModel(Visit.class, c -> {
			c.addEqual("SUBJECT", chapter.getId());
		});
		// Raw deletes on tables named from ChapterTables.defaultTableName() with the suffixes _L_R
		// and _R, keyed by R_GROUP and R_CHAPTER_ID.
		bb.add(d -> {
			d.append(String.format("DELETE FROM %s_L_R", ChapterTables.defaultTableName()));
			d.append("WHERE R_GROUP = ?");
			d.addParam(chapter.getId());
		});
		bb.add(d -> {
			d.append(String.format("DELETE FROM %s_R", ChapterTables.defaultTableName()));
			d.append("WHERE R_CHAPTER_ID = ?");
			d.addParam(chapter.getId());
		});
		// Element rows are queued last, after the subqueries above that select by CHAPTER_ID.
		ChapterElementHelper.executeElementQuery(bb, c -> {
			c.addEqual("R_CHAPTER_ID", chapter.getId());
		});
		
		bb.execute();
	}
}
