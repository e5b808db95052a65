/*
 * Searches the user's accessible articles, blogs and books for a title fragment and returns a JSON
 * array of matches. A book enters the result when its own title contains the text or, for
 * non-article types, when any of its chapters matches a database LIKE condition on the title;
 * matching chapters are nested under the book. A book object carries a matched flag only when its
 * own title matched, so a book included only for its chapters has no such flag.
 */
package com.zensario.system.command;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookFilter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.DocumentType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class FindTitleCommand extends Command {
	@Override public final String getCommandNames() { return "find-title"; }
	@Override public final void execute(final CommandLine cmdLine) 
	{
		// Find all books or chapters having given title.
		final String title;
		if (StringUtils.isBlank((title = cmdLine.getOption("t")))) { cmdLine.setError(I18n.translateWithArgs("console.option_required", "-t")); return; }
		
		final User user = RequestContext.getUser();
		final List<Book> books = BookUtils.listBooksSortedByTitle(user, new BookFilter(DocumentType.ARTICLE, DocumentType.BLOG, DocumentType.BOOK));
		final JsonArray results = new JsonArray();
		
		for (final Book b : books) {
			// Books the user cannot access are left out entirely, including their chapters.
			if (b.canAccess(user) == false) { continue; }
			
			JsonObject resBook = null;
			// The book test is a case-sensitive substring check on the title, while chapters are
			// matched by the query's LIKE condition.
			if (b.getTitle().contains(title)) {
				resBook = toJsonObject(b);
				resBook.putBoolean("matched", true);
			}
			
			// Articles are checked by title only; no chapter query runs for them.
			if (b.getType() != DocumentType.ARTICLE)
			{
				JsonArray resChapters = null;
				for (final Chapter c : ModelQueries.findAll(Chapter.class, condition -> { condition.addEqual("R_BOOK_ID", b.getId()); condition.addLike("R_TITLE", title); })) {
					
					// The book object and its chapters array are created on the first matching
					// chapter, so a book with no title match and no matching chapters adds nothing
					// to the results.
					if (resBook == null) { resBook = toJsonObject(b); }
					if (resChapters == null) { resChapters = new JsonArray(); resBook.putValue("chapters", resChapters); }
					
					resChapters.addObject(resChapter -> {
						resChapter.putString("id", c.getId());
						resChapter.putString("title", c.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
						resChapter.putEnum("type", c.getType());
						resChapter.putBoolean("matched", true);
					});
				}
			}
			
			if (resBook != null) { results.addValue(resBook); }
		}
		
		cmdLine.setJsonResult(results);
	}
	
	/**
	 * Builds the id, formatted plain title and type of a book, without a matched flag; callers add
	 * that flag when it applies.
	 */
	private static JsonObject toJsonObject(final Book b) { final JsonObject o = new JsonObject(); o.putString("id", b.getId()); o.putString("title", b.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD)); o.putEnum("type", b.getType()); return o; }
}
