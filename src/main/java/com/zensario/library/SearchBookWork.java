/*
 * Runs a full-text search over one book as asynchronous work. doWork stores the hits within a
 * request context; decorateJson reports the searcher's progress while running, and once complete
 * adds the total match count and, when there is no unfinished parent, the title, per-chapter
 * results and ids.
 */
package com.zensario.library;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.SearchOption;
import com.zensario.json.JsonObject;
import com.zensario.search.content.BookSearcher;
import com.zensario.search.content.SearchResult;
import com.zensario.suggest.SearchMatch;
import com.zensario.work.Work;

import java.util.List;

public class SearchBookWork extends Work {
	private final String query;
	private final BookHolder bookHolder;
	private final BookSearcher searcher;
	private List<SearchResult> hits;
	public SearchBookWork(BookHolder bookHolder, String query, SearchOption searchOption) {
		this.bookHolder = bookHolder;
		this.query = query;
		this.searcher = new BookSearcher(searchOption);
	}
	@Override
	protected final void doWork() {
		RequestContext.runInContext(() -> {
			hits = searcher.search(bookHolder, query);
		});
	}
	@Override
	protected final boolean isAsync() {
		return true;
	}
	@Override
	protected final JsonObject decorateJson(JsonObject json) {
		if (isCompleted()) {
			int count = 0;
			if (hits != null) {
				for (SearchResult hit : hits) {
					count += hit.getMatchCount();
				}
			}
			// The book title is matched too and its matches join the count, except when the search
			// option filters by type.
			SearchMatch matcher = new SearchMatch(
					bookHolder.getBook().formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
			if (!searcher.getSearchOption().hasTypeFilter()) {
				matcher.search(query, searcher.getSearchOption());
				count += matcher.getCount();
			}
			json.putInt("count", count);
			// Details are added only when standalone or when the parent work has finished;
			// otherwise only the count is added.
			if (parent == null || parent.isCompleted()) {
				json.putString("title", matcher.getText());
				json.putArray("chapters", array -> {
					if (hits != null) {
						for (SearchResult hit : hits) {
							array.addValue(hit.getResultJson());
						}
					}
				});
				json.putString("id", bookHolder.getSourceId());
				json.putString("bookId", bookHolder.getBook().getId());
			}
		} else {
			setProgress(searcher.getProgressPercent());
		}
		return json;
	}
}
