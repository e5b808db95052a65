/*
 * Counts hits of one Finder across every chapter of the book that owns the given chapter. search()
 * must run before toJson(): it fills the match list and the total, keeping only chapters with
 * hits. toJson turns these into an array of id, title and count, and flags the starting chapter.
 */
package com.zensario.book.editor;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class ChapterSearch {
	
	private final Finder finder;
	private final List<ChapterMatch> matches = new ArrayList<>();
	private int total;
	private final Chapter selectedChapter;

	public ChapterSearch(Finder finder, Chapter chapter) {
		this.finder = finder;
		this.selectedChapter = chapter;
	}

	public final ChapterSearch search() {

		this.total = 0;
		Book book = this.selectedChapter.getBook();

		for (Chapter chapter : book.getChapters()) {

			if (chapter.hasReference()) {
				continue;
			}

			// The finder's count keeps growing across highlight calls, so it is reset for each
			// chapter to keep the counts separate.
			this.finder.reset();

			for (ChapterElement el : chapter.getElements()) {

				if (el.isImage()) {

					JsonObject config = el.getConfigObject();

					if (config.hasKey("caption")) {

						this.finder.highlight(config.getString("caption"));
					}

				} else if (el.isTable() || !BookUtils.isObjectType(el.getType())) {

					// Tables, and elements whose type is not an object type, are searched by
					// content; other object elements are skipped.
					this.finder.highlight(el.getContent());

				}
			}

			int count = this.finder.getMatchCount();

			if (count > 0) {
				this.matches.add(new ChapterMatch(chapter, count, this.selectedChapter.getId().equals(chapter.getId())));

				this.total += count;
			}
		}

		return this;
	}

	public final JsonArray toJson() {

		// With no hits the result is null, not an empty array.
		if (this.total == 0) {
			return null;
		}

		JsonArray array = new JsonArray();

		for (ChapterMatch match : this.matches) {
			Chapter chapter = match.chapter;

			array.addObject(object -> {

				if(match.selected) {
					object.putBoolean("selected", true);
				}
				
				object.putString("id", chapter.getId());
				object.putString("title", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
				object.putInt("count", match.count);
			});
		}

		return array;
	}

}
