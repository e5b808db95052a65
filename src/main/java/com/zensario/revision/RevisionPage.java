/*
 * Builds the revision page for a book. The page may include one chapter and up to two revision
 * times, and these are passed to the client-side RevisionController as an option object. The three
 * constructors set different subsets of the fields; anything left unset stays null and is simply
 * not sent to the client.
 */
package com.zensario.revision;

import com.zensario.ModuleType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

public final class RevisionPage{
	
	private final Book book;
	private String time1;
	private String time2;
	private Chapter chapter;
	
	public RevisionPage(Book book, Chapter chapter) {
		this.book = book;
		this.chapter = chapter;
	}
	
	/**
	 * The book is taken from the chapter itself.
	 */
	public RevisionPage(Chapter chapter, String time1, String time2) {
		this.book = chapter.getBook();
		this.chapter = chapter;
		this.time1 = time1;
		this.time2 = time2;
	}
	
	/**
	 * No chapter is set here, so the page covers the whole book.
	 */
	public RevisionPage(Book book, String time1, String time2) {
		this.book = book;
		this.time1 = time1;
		this.time2 = time2;
	}

	public final Page toPage() {
		// The page title is the book's plain title with markdown stripped, and the book's locale
		// is used.
		Page page = new Page(book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD), book.getLocale());
		
		JsonObject option = ModuleType.REVISION.createOption();
		option.putValue("book", book.toJson(JsonMode.SIMPLE));
		
		// The chapter, time1 and time2 keys are added only when set, so the client can tell which
		// case it is in by which keys are present.
		if(chapter!=null) {
			option.putValue("chapter", chapter.toJson(JsonMode.SIMPLE));
		}
		if(time1 != null) {
			option.putString("time1", time1);
		}
		if(time2 != null) {
			option.putString("time2", time2);
		}
		
		page.addWebScripts(Web.WEB, Web.DOC, Web.REVISION);
		// The option JSON is formatted into the init call, so RevisionController gets it when the
		// application starts.
		page.addFormattedScript("Applications.init(() => new RevisionController(), %s);", option);
		
		page.addWebStyles(Web.WEB, Web.DOC, Web.EDITOR, Web.REVISION);
		
		page.applyModule(ModuleType.REVISION);
		
		return page;
	}
	
	
}
