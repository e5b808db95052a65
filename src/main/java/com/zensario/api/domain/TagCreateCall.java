/*
 * Handles an API request that snapshots a document as a time-stamped tag. It validates docId, name
 * and description, loads the book and confirms the calling API may use it, then generates a random
 * hex reference that every export file, exporter context and the publishing importer share. Unless
 * file export is disabled by preference, each requested format (pdf, epub, html, word) has its
 * theme and, where relevant, layout resolved and set as attributes on the book before its exporter
 * runs. Errors accumulate across formats, and any error stops the publishing from being created;
 * on success the tag goes back as JSON under "tag".
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.Preference;
import com.zensario.book.BookUtils;
import com.zensario.book.controller.LocaleRunner;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookExport;
import com.zensario.book.domain.ContextInitializer;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.PdfExporter;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingType;
import com.zensario.book.domain.layout.PdfPageLayout;
import com.zensario.book.importer.PublishingImporter;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.epub.BookHtmlExporter;
import com.zensario.epub.EpubMaker;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeType;
import com.zensario.util.AppUtils;
import com.zensario.word.WordMaker;

import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * API - Publish to a tag
 */
public class TagCreateCall extends ApiRequestHandler {

    /**
     * Receives a SEVERE entry for each failed export and an info line for each created tag.
     */
    private static final Logger logger = Logger.getLogger(TagCreateCall.class.getName());

    @Override
    public void execute() {
        // All three parameter checks run before the single hasErrors test, so a caller sees every
        // parameter problem in one response.
        checkParameter("docId", true, 30);
        checkParameter("name", true, 100);
        checkParameter("description", false, 2000);
        if (hasErrors()) {
            return;
        }
        // The book is looked up only after the parameters pass; a missing book and a book this API
        // may not use give distinct errors.
        Book book = BookUtils.findBookById(getParameter("docId"));
        if (book == null) {
            addError(ErrorType.DOC_NOT_EXIST);
            return;
        }
        if (!api.isBookAvailable(book)) {
            addError(ErrorType.API_HAS_NOT_DOC);
            return;
        }

        // TagListCall later finds export files by matching their reference against publishing ids,
        // so this one value is what ties the exports built below to the tag.
        String ref = AppUtils.generateRandomHex();
        long createTime = System.currentTimeMillis();

        // The caller's JSON body becomes the publishing data, stamped with the server's clock
        // under "time".
        JsonObject data = getJsonBody();
        data.putLong("time", createTime);

        // When exports are disabled by preference, the pdf, epub, html and word flags are ignored
        // and only the publishing is created.
        if (Preference.DISABLE_FILE_EXPORT.isFalse()) {
            // build export files if requested
            if (getBooleanParameter("pdf")) {
                String pdfThemeId;
                // An explicit pdfThemeId must name an existing theme of type PDF and then
                // overrides the book's theme through R_PDF_THEME_ID. Without it, the book must
                // already have a PDF theme, or PDF_THEME_UNCONFIGURED is recorded.
                if (StringUtils.isNotBlank(pdfThemeId = getParameter("pdfThemeId"))) {
                    Theme theme;
                    if ((theme = ModelQueries.findById(Theme.class, pdfThemeId)) == null) {
                        addError(ErrorType.PDF_THEME_NOT_EXIST);
                    } else if (theme.getType() != ThemeType.PDF) {
                        addError(ErrorType.PDF_THEME_UNSUPPORTED);
                    } else {
                        book.setAttribute("R_PDF_THEME_ID", pdfThemeId);
                    }
                } else if (book.getPdfTheme() == null) {
                    addError(ErrorType.PDF_THEME_UNCONFIGURED);
                }
                String pdfPageLayoutId;
                // The page layout follows the same rule: an explicit id must exist and is set as
                // R_PDF_PAGE_LAYOUT_ID, otherwise the book's own layout must be configured.
                if (StringUtils.isNotBlank(pdfPageLayoutId = getParameter("pdfPageLayoutId"))) {
                    if (ModelQueries.findById(PdfPageLayout.class, pdfPageLayoutId) == null) {
                        addError(ErrorType.PDF_PAGE_LAYOUT_NOT_EXIST);
                    } else {
                        book.setAttribute("R_PDF_PAGE_LAYOUT_ID", pdfPageLayoutId);
                    }
                } else if (book.getPageLayout() == null) {
                    addError(ErrorType.PDF_PAGE_LAYOUT_UNCONFIGURED);
                }
                // Earlier checks returned on error, so at this point only the PDF theme and layout
                // checks can have failed; either one skips the build.
                if (!hasErrors()) {
                    PdfExporter exporter = null;
                    try {
                        exporter = new PdfExporter();
                        // The export file is keyed by the shared reference and written first;
                        // insert and markFinished run only after export returns, so a throwing
                        // export adds no ExportFile row.
                        ExportFile file = ExportFile.createPdf(ref);
                        exporter.export(Files.newOutputStream(file.getFile().toPath()), book, null,
                                getParameter("name"), new ContextInitializer(ref));
                        file.insert();
                        exporter.markFinished();
                    } catch (Exception e) {
                        // A failure becomes PDF_BUILD_FAILED with the exception message, which
                        // also blocks the later formats and the publishing, since each checks
                        // hasErrors.
                        logger.log(Level.SEVERE, e.getMessage(), e);
                        if (exporter != null) {
                            addErrorMessage(ErrorType.PDF_BUILD_FAILED, e.getMessage());
                        }
                    }
                }
            }
            if (getBooleanParameter("epub")) {
                String epubThemeId;
                // EPUB needs a WEB-type theme, set as R_EPUB_THEME_ID; with no id the book's EPUB
                // theme must be configured. Because errors accumulate, a failed PDF step already
                // keeps the EPUB build below from running.
                if (StringUtils.isNotBlank(epubThemeId = getParameter("epubThemeId"))) {
                    Theme theme;
                    if ((theme = ModelQueries.findById(Theme.class, epubThemeId)) == null) {
                        addError(ErrorType.EPUB_THEME_NOT_EXIST);
                    } else if (theme.getType() != ThemeType.WEB) {
                        addError(ErrorType.EPUB_THEME_UNSUPPORTED);
                    } else {
                        book.setAttribute("R_EPUB_THEME_ID", epubThemeId);
                    }
                } else if (book.getEpubTheme() == null) {
                    addError(ErrorType.EPUB_THEME_UNCONFIGURED);
                }
                if (!hasErrors()) {
                    // The maker receives the book and the shared reference, then builds in the
                    // same statement.
                    EpubMaker maker = null;
                    try {
                        (maker = new EpubMaker(book, ref)).buildEpub(new ContextInitializer(ref));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                        if (maker != null) {
                            addErrorMessage(ErrorType.EPUB_BUILD_FAILED, e.getMessage());
                        }
                    }
                }
            }
            if (getBooleanParameter("html")) {
                String htmlThemeId;
                // HTML also needs a WEB-type theme, then a web viewer layout resolved like the PDF
                // page layout: an explicit id must exist, otherwise the book's layout must be set.
                if (StringUtils.isNotBlank(htmlThemeId = getParameter("htmlThemeId"))) {
                    Theme theme;
                    if ((theme = ModelQueries.findById(Theme.class, htmlThemeId)) == null) {
                        addError(ErrorType.HTML_THEME_NOT_EXIST);
                    } else if (theme.getType() != ThemeType.WEB) {
                        addError(ErrorType.HTML_THEME_UNSUPPORTED);
                    } else {
                        book.setAttribute("R_HTML_THEME_ID", htmlThemeId);
                    }
                } else if (book.getHtmlTheme() == null) {
                    addError(ErrorType.HTML_THEME_UNCONFIGURED);
                }
                String htmlViewerLayoutId;
                if (StringUtils.isNotBlank(htmlViewerLayoutId = getParameter("htmlViewerLayoutId"))) {
                    if (ModelQueries.findById(WebViewerLayout.class, htmlViewerLayoutId) == null) {
                        addError(ErrorType.HTML_VIEWER_LAYOUT_NOT_EXIST);
                    } else {
                        book.setAttribute("R_HTML_VIEWER_LAYOUT_ID", htmlViewerLayoutId);
                    }
                } else if (book.getHtmlViewerLayout() == null) {
                    addError(ErrorType.HTML_VIEWER_LAYOUT_UNCONFIGURED);
                }
                if (!hasErrors()) {
                    // Created before the try so the lambda below can capture it; any exception
                    // that reaches the catch is reported as HTML_BUILD_FAILED.
                    BookHtmlExporter htmlExporter = new BookHtmlExporter(book, ref);
                    try {
                        new LocaleRunner();
                        // build with the caller's user and the book's locale
                        LocaleRunner.runWithLocale(api.getCallUser(), book.getLocale(),
                                () -> htmlExporter.exportHtml(new ContextInitializer(ref)));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                        addErrorMessage(ErrorType.HTML_BUILD_FAILED, e.getMessage());
                    }
                }
            }
            if (getBooleanParameter("word")) {
                String wordThemeId;
                // Word export takes a PDF-type theme, not a WEB one, and has no layout parameter.
                if (StringUtils.isNotBlank(wordThemeId = getParameter("wordThemeId"))) {
                    Theme theme;
                    if ((theme = ModelQueries.findById(Theme.class, wordThemeId)) == null) {
                        addError(ErrorType.WORD_THEME_NOT_EXIST);
                    } else if (theme.getType() != ThemeType.PDF) {
                        addError(ErrorType.WORD_THEME_UNSUPPORTED);
                    } else {
                        book.setAttribute("R_WORD_THEME_ID", wordThemeId);
                    }
                } else if (book.getWordTheme() == null) {
                    addError(ErrorType.WORD_THEME_UNCONFIGURED);
                }
                if (!hasErrors()) {
                    WordMaker maker = new WordMaker(book);
                    try {
                        new LocaleRunner();
                        // Like HTML, the Word export runs under the calling user and the book's
                        // locale.
                        LocaleRunner.runWithLocale(api.getCallUser(), book.getLocale(),
                                () -> maker.export(new ContextInitializer(ref)));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                        addErrorMessage(ErrorType.WORD_BUILD_FAILED, e.getMessage());
                    }
                }
            }
        }

        // The publishing is made only if no step above recorded an error. It is built as TEMP,
        // passed to publishBooks, and only then switched to TIME_TAG and saved. TIME_TAG is the
        // type TagListCall and TagUpdateCall look for.
        if (!hasErrors()) {
            // create the publishing
            Publishing tag = new PublishingImporter(ref, book, data).toPublishing(PublishingType.TEMP);
            new BookExport(book).publishBooks(tag);
            tag.setType(PublishingType.TIME_TAG);
            tag.save();

            // response
            JsonObject json = new JsonObject();
            // Same per-tag shape as TagListCall, without the format flags; a blank description is
            // left out rather than sent empty.
            json.putString("id", tag.getId());
            json.putString("name", tag.getName());
            String description = tag.getDescription();
            if (StringUtils.isNotBlank(description)) {
                json.putString("description", description);
            }
            json.putLong("time", tag.getCreateTimeInMillis());
            putValue("tag", json);

            // Logged only on success, with the book title and id and the id of the API that
            // created the tag.
            logger.info("book(" + book.getTitle() + "/" + book.getId() + ")_tag_created_by_api(" + api.getId() + ")");
        }
    }
}
