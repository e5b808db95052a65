/*
 * Exports one or more documents to PDF and/or HTML and reports a result for each document.
 * Request-level checks are collected first: export not disabled, at least one type, and a
 * non-empty "doc" list. The handler stops only after all of them have run. Each document id is
 * then looked up, and its type is checked. Each export step produces either {"result":true} or an
 * "errors" array, built by one shared result builder. Each document's entry also carries its id
 * and, when found, its plain title.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.controller.LocaleRunner;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ContextInitializer;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.PdfExporter;
import com.zensario.epub.BookHtmlExporter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.theme.numbering.ErrorReport;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Build doc api
 */
public class BuildDocCall extends ApiRequestHandler {

    private final static Logger logger = Logger.getLogger(BuildDocCall.class.getName());

    @Override
    public void execute() {
        // Errors are added without returning, so one response can report several request problems
        // together.
        if (Preference.DISABLE_FILE_EXPORT.isTrue()) {
            addError(ErrorType.FILE_EXPORT_DISABLED);
        }
        // "type" may name both formats, in which case each document is exported twice.
        boolean pdf = api.containsJsonValue("type", "pdf");
        boolean html = api.containsJsonValue("type", "html");
        if (!pdf && !html) {
            addError(ErrorType.EMPTY_TYPE);
        }
        JsonArray docs = api.getJson().getArray("doc");
        if (docs == null || docs.isEmpty()) {
            addError(ErrorType.EMPTY_DOC);
        }
        // docs is only used after this check, which guarantees it is non-null and non-empty.
        if (hasErrors()) {
            return;
        }
        final List<ErrorReport> errors = new ArrayList<>();
        final JsonArray output = new JsonArray();
        for (final JsonValue value : docs.getItems()) {
            // The error list is shared across iterations and cleared here so one document's
            // problems do not carry into the next.
            errors.clear();
            final String id = value.toString();
            final Book book = BookUtils.findBookById(id);
            if (book == null) {
                errors.add(new ErrorReport(ErrorType.NOT_FOUND_DOC));
            }
            // Only books and articles can be exported; any other kind of document gets
            // UNSUPPORTED_DOC_TYPE.
            if (book != null && !book.isBook() && !book.isArticle()) {
                errors.add(new ErrorReport(ErrorType.UNSUPPORTED_DOC_TYPE));
            }
            JsonObject docJson;
            if (errors.isEmpty()) {
                docJson = new JsonObject();
                if (pdf) {
                    docJson.putValue("pdf", exportPdf(book));
                }
                if (html) {
                    docJson.putValue("html", exportHtml(book));
                }
            } else {
                // A document that fails lookup or the type check gets an error result in place of
                // the "pdf"/"html" keys.
                docJson = buildResult(errors);
            }
            output.addValue(docJson);
            docJson.putString("id", id);
            if (book != null) {
                // The title is plain text with markdown removed; it is added only when the
                // document was found.
                docJson.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
            }
        }
        putValue("result", output);
    }

    /**
     * Requires both a PDF theme and a page layout. If either is missing, the export is skipped and
     * the missing settings are reported.
     */
    private JsonObject exportPdf(final Book book) {
        final List<ErrorReport> errors = new ArrayList<>();
        if (book.getPdfTheme() == null) {
            errors.add(new ErrorReport(ErrorType.UNCONFIGURED_THEME));
        }
        if (book.getPageLayout() == null) {
            errors.add(new ErrorReport(ErrorType.UNCONFIGURED_LAYOUT));
        }
        if (errors.isEmpty()) {
            PdfExporter exporter = new PdfExporter();
            ExportFile exportFile = ExportFile.createPdf(book.getId());
            try {
                // The export writes into the file created for this book. The database record is
                // inserted only after the write succeeds, and then the exporter is marked
                // finished.
                exporter.export(Files.newOutputStream(exportFile.getFile().toPath()), book, new ContextInitializer(book.getId()));
                exportFile.insert();
                exporter.markFinished();
                // Numbering reports from the exporter are returned as errors even though the PDF
                // was produced.
                if (exporter.hasNumberings()) {
                    errors.addAll(exporter.getNumberings());
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                // Any exception during export is logged and turned into an error entry, so one
                // failed document does not stop the others.
                errors.add(new ErrorReport(e));
            }
        }
        return buildResult(errors);
    }

    private JsonObject exportHtml(final Book book) {
        final List<ErrorReport> errors = new ArrayList<>();
        try {
            BookHtmlExporter exporter = new BookHtmlExporter(book);
            Locale locale = book.getLocale();
            // The export runs under the book's locale through LocaleRunner, which also needs a
            // user.
            Runnable runnable = () -> exporter.exportHtml(new ContextInitializer(book.getId()));
            User user = RequestContext.getUser();
            if (user == null) {
                // Run with an empty user when no user is bound
                RequestContext.setUser(user = new User());
            }
            LocaleRunner.runWithLocale(user, locale, runnable);
            // Items collected by the HTML exporter are reported as errors in the result.
            errors.addAll(exporter.getItems());
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            errors.add(new ErrorReport(e));
        }
        return buildResult(errors);
    }

    /**
     * An empty list gives {"result":true}; otherwise the result holds only "errors", one JSON
     * entry per report.
     */
    private static JsonObject buildResult(List<ErrorReport> errors) {
        JsonObject result = new JsonObject();
        if (errors.isEmpty()) {
            result.putBoolean("result", true);
        } else {
            result.putArray("errors", a -> {
                for (ErrorReport error : errors) {
                    a.addValue(error.toJson());
                }
            });
        }
        return result;
    }
}
