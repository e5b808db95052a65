/*
 * Answers public, anonymous library requests under one entry point: load branches on the servlet
 * path and serves the latest export file, a book's chapter tree, the library item JSON, glossary
 * JSON, search results, a redirect to the publishing link, or the rendered library page. Each
 * branch resolves a library through findLibrary or by id and requires it to be publicly accessible
 * before serving anything. A finally block closes any active NumberingContext, whether the request
 * ended by return, redirect or exception.
 */
package com.zensario.library.controller;

import com.zensario.ErrorType;
import com.zensario.work.WorkManager;
import com.zensario.analytics.domain.VisitRecorder;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.ApiController;
import com.zensario.base.controller.BaseController;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.ApiRequest;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.BookTreeBuilder;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.SearchOption;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.book.glossary.GlossaryJsonBuilder;
import com.zensario.book.page.WebPage;
import com.zensario.crawler.CrawlerDetector;
import com.zensario.crawler.LibraryPageBuilder;
import com.zensario.library.Library;
import com.zensario.library.LibraryExportPage;
import com.zensario.library.SearchLibraryWork;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.theme.numbering.NumberingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@ApiController
public class LibrarySearchController extends BaseController {

	@AccessControl2(allowAnonymous = true)
	public void load() {

		try {

			String id = pathSegment(1);
			final var path = request.getServletPath();

			// Path checks run in order and each branch returns, so a path matching several markers
			// is served by the first one.
			if (path.contains("/download/")) {

				final var library = Library.findById(id);
				final var publishing = library == null ? null : library.getPublishing();

				if (publishing == null) {
					throw ErrorType.ERROR_404.newException();
				}
				if (!library.isPubliclyAccessible()) {
					throw ErrorType.ERROR_401.newException();
				}

				// When several export files reference the library, the newest by R_CREATE_TIME is
				// sent.
				ExportFile exportFile = ModelQueries.findOne(ExportFile.class, condition -> condition.addEqual("R_REFERENCE", library.getId()), OrderBy.desc("R_CREATE_TIME"));
				if (exportFile == null) {
					throw ErrorType.ERROR_404.newException();
				}

				sendFile(exportFile.getFileName(), exportFile.getFile(), exportFile.getSize());
				return;
			}

			if (path.contains("get_chapters")) {
				Library library = findLibrary(pathSegment(2), true);
				if (library == null) {
					throw ErrorType.ERROR_404.newException();
				}
				if (!library.isPubliclyAccessible()) {
					throw ErrorType.ERROR_401.newException();
				}

				String bookId = pathSegment(3);

				Book book = ModelQueries.findById(Book.class, bookId);
				Publishing publishing = null;
				// The id may name a book or a publishing; when it names a publishing, its book is
				// used and the publishing is passed on to the tree builder.
				if (book == null && (publishing = PublishingLookup.findById(bookId)) != null) {
					book = publishing.getBook();
				}

				boolean inLibrary = false;
				// A book counts as in the library if a WEB document holds it, or if an item holds
				// it and the current user may access that item.
				for (var document : library.getDocuments(ExportType.WEB)) {
					if (book != null && document.getBook() != null && Objects.equals(book.getId(), document.getBook().getId())) {
						inLibrary = true;
						break;
					}
				}
				for (var item : library.getAllItems()) {
					if (!inLibrary && book != null && item.getBook() != null && Objects.equals(book.getId(), item.getBook().getId())) {
						inLibrary = library.canAccessItem(item, currentUser());
					}
				}
				if (!inLibrary) {
					throw ErrorType.ERROR_404.newException();
				}

				var tree = new BookTreeBuilder().buildTree(book, publishing, ExportType.WEB);
				writeJson(tree);
				return;
			}

			if (path.contains("get_items")) {

				Library library = findLibrary(pathSegment(2), true);
				if (library == null) {
					throw ErrorType.ERROR_404.newException();
				}
				if (!library.isPubliclyAccessible()) {
					throw ErrorType.ERROR_401.newException();
				}

				var json = library.toExportJson(ExportType.WEB);
				writeJson(json);
				return;
			}

			if (path.contains("glossary")) {
				Library library = findLibrary(pathSegment(2), true);
				if (library == null) {
					throw ErrorType.ERROR_404.newException();
				}
				if (!library.isPubliclyAccessible()) {
					throw ErrorType.ERROR_401.newException();
				}

				var builder = new GlossaryJsonBuilder(library, GlossaryCache.getInstance().getGlossary(pathSegment(3)));
				writeJson(builder.toJson());
				return;
			}

			Library library = findLibrary(id, false);
			if (library == null) {
				// "all" resolves to null only when the user lacks a writer or reader role, so that
				// case answers 401 instead of 404.
				if ("all".equals(id)) {
					throw ErrorType.ERROR_401.newException();
				}
				throw ErrorType.ERROR_404.newException();
			}

			if (!library.isPubliclyAccessible()) {
				throw ErrorType.ERROR_401.newException();
			}

			final var keyword = keyword();
			// A non-blank keyword turns the request into a search whose query and filter come from
			// the JSON body.
			if (StringUtils.isNotBlank(keyword)) {

				final var payload = requestJson();
				final var query = payload.getString("query");
				final var option = new SearchOption(payload.getObject("filter"));

				List<BookHolder> indexableDocuments = new ArrayList<>();

				for (var document : library.getDocuments(ExportType.WEB)) {
					// Only documents that pass the filter and whose book type is indexable are
					// searched.
					if (option.matchesDocument(document) && document.getBook().getType().isIndexable()) {

						indexableDocuments.add(document);

						// Record search query data
						if (!library.isAll() && !library.isDisableSearchHistoryForDocuments()) {
							new VisitRecorder().recordQuery(document.getBook(), query, request, response);
						}
					}
				}

				// Queries are not recorded against the synthetic "all" library.
				if (!library.isAll()) {
					new VisitRecorder().recordQuery(library, query, request, response);
				}

				// The search runs as SearchLibraryWork through WorkManager, and its result is
				// written as JSON.
				writeJson(WorkManager.instance.submit(new SearchLibraryWork(library, indexableDocuments, query, option)));
				return;
			}

			if (path.startsWith("/r/library")) {
				if (!library.isWebPage()) {
					Publishing publishing = library.getPublishing();

					// API requests are not redirected. For others the query string is kept, so
					// "?lang=en" is appended to the publishing link.
					if (publishing != null && !(request instanceof ApiRequest)) {
						String queryString = request.getQueryString();
						redirect("/" + publishing.getLink() + (StringUtils.isNotBlank(queryString) ? "?" + queryString : ""));
						return;
					}
				}
			}

			// Crawlers get a separately built page, or a 404 when the library disables crawler
			// access.
			if (CrawlerDetector.isCrawler(request)) {

				if (library.isDisableAccessOfCrawler()) {
					throw ErrorType.ERROR_404.newException();
				}

				// Items are refreshed before either page is built.
				library.refreshItems();
				WebUtils.writePage(response, new LibraryPageBuilder(library).toPage());

			} else {

				library.refreshItems();
				LibraryExportPage exportPage = new LibraryExportPage(library, ExportType.WEB);
				WebUtils.writePage(response, exportPage.buildPage(null));
			}

		} finally {
			// Page building may open a NumberingContext; closing it here keeps it from outliving
			// the request.
			if (NumberingContext.isActive()) {
				NumberingContext.closeContext();
			}
		}
	}

	private static Library findLibrary(String libraryIdOrTitle, boolean refresh) {
		// "all" yields an advanced-search library, but only for users with a writer or reader
		// role.
		if ("all".equals(libraryIdOrTitle)) {
			return Library.hasWriterOrReaderRole() ? Library.createAdvancedSearch() : null;
		}

		// The value is tried first as a library id, then as a web page id that is wrapped as a
		// library.
		final var library = Library.findByIdAndRefresh(libraryIdOrTitle, refresh);
		if (library != null) {
			return library;
		}

		final var webPage = WebPage.findById(libraryIdOrTitle);
		return webPage == null ? null : Library.createFromWebPage(webPage);
	}
}
