/*
 * Background job that imports a book under a tag name into a publishing and stores the result as a
 * time tag. doWork runs as the given user. It builds a TEMP publishing, lets the BookExport
 * publish it, then switches the type to TIME_TAG and saves it. decorateJson reads the same
 * BookExport: it reports progress while the job runs and the collected errors once it has
 * completed.
 */
package com.zensario.book.controller;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookExport;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingType;
import com.zensario.book.importer.PublishingImporter;
import com.zensario.json.JsonObject;
import com.zensario.work.Work;

public class CreateTagWork extends Work {

	private final String tagName;
	private final User user;
	private final Book book;
	private final JsonObject options;
	/**
	 * Created once per job in the constructor and shared by doWork, which fills it, and
	 * decorateJson, which reads progress and errors from it.
	 */
	private final BookExport publishingState;

	public CreateTagWork(String tagName, User user, Book book, JsonObject options) {
		this.user = user;
		this.tagName = tagName;
		this.book = book;
		this.options = options;
		this.publishingState = new BookExport(book);
	}

	@Override
	public final JsonObject decorateJson(final JsonObject json) {
		// Errors are only added after completion, and only when there are any; while running, only
		// the progress value is updated.
		if(isCompleted()) {
			if(publishingState.hasErrors()) {
				json.putArray("errors", errorsJson -> {
					publishingState.getErrors().forEach(error
							-> errorsJson.addValue(error.toJson()));
				});
			}
		} else {
			setProgress(publishingState.getProgress());
		}
		return json;
	}

	@Override
	protected final void doWork() {
		RequestContext.runAs(user, () -> {
			RequestContext.cacheModel(book);
			Publishing publishing = new PublishingImporter(tagName, book, options).toPublishing(PublishingType.TEMP);
			publishingState.publishBooks(publishing);
			// The type changes from TEMP to TIME_TAG only after publishBooks has returned, and the
			// publishing is saved after that.
			publishing.setType(PublishingType.TIME_TAG);
			publishing.save();
		});
	}
}
