/*
 * Renders a book, or one chapter, to PDF in the background and stores the result as an ExportFile.
 * The PdfExporter is created with the work and shared between doWork and decorateJson. Those two
 * methods report progress while running and numbering errors once complete. doWork runs as the
 * requesting user in the book's locale.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ContextInitializer;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.PdfExporter;
import com.zensario.book.domain.WrappedException;
import com.zensario.json.JsonObject;
import com.zensario.theme.numbering.ErrorReport;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.work.Work;

import java.nio.file.Files;

/**
 * Asynchronous work to export pdf.
 */
public class ExportPdfWork extends Work {

    private final String id;
    private final User user;
    private final Book book;
    /**
     * May be null; ExportFileController passes null.
     */
    private final Chapter chapter;
    private final PdfExporter pdfMaker = new PdfExporter();

    public ExportPdfWork(String id, User user, Book book, Chapter chapter) {
	this.id = id;
	this.user = user;
	this.book = book;
	this.chapter = chapter;
    }

    @Override
    public final JsonObject decorateJson(final JsonObject json) {
	if (isCompleted()) {
	    // Completed work gets an errors array only when numberings were recorded. Unfinished work
	    // takes the exporter's progress.
	    if (pdfMaker.hasNumberings())
		json.putArray("errors", jsonArray -> {
		    pdfMaker.getNumberings().forEach(d -> {
			jsonArray.addValue(d.toJson());
		    });
		});
	} else {
	    setProgress(pdfMaker.getProgress());
	}
	return json;
    }

    @Override
    protected final void doWork() {
	RequestContext.runAs(user, () -> {
	    new LocaleRunner();
	    LocaleRunner.runWithLocale(user, book.getLocale(), () -> {
		RequestContext.cacheModel(book);
		try {
		    // A record is created for the reference id and the PDF is written to its file path.
		    // The record is inserted only after the export returns, so a throwing export skips the
		    // insert.
		    ExportFile file = ExportFile.createPdf(id);
		    pdfMaker.export(Files.newOutputStream(file.getFile().toPath()),
			    book, chapter, null, new ContextInitializer(book.getId(), null));
		    file.insert();
		    // The exporter is marked finished only after the record has been inserted.
		    pdfMaker.markFinished();
		} catch (WrappedException ex) {
		    // A WrappedException is recorded as a DRM_FAILED numbering and any other throwable as
		    // a generic report. Either one fails the work.
		    pdfMaker.addNumbering(new ErrorReport(ErrorType.DRM_FAILED, null,
			    null, "DRM_FAILED: " + ex.getMessage()));
		    fail(ex);
		} catch (Throwable throwable) {
		    pdfMaker.addNumbering(new ErrorReport(throwable));
		    fail(throwable);
		} finally {
		    NumberingContext.closeContext();
		}
	    });
	});
    }
}
