/*
 * Serves the web viewer: the HTML page for a book, and the JSON calls the page makes for options,
 * navigation, index, glossary, chapter content, search, banners, exports, mail sharing and project
 * document lists. Most endpoints take a book key or a BookHolder, pass the holder to a builder,
 * and are guarded by ViewerAccessHandler. In main and content, crawlers are served a separate page
 * or a redirect, and visits are recorded after the response is written.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.analytics.domain.VisitRecorder;
import com.zensario.base.RememberMeAuth;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.CachedPage;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.Mail;
import com.zensario.base.tool.mail.MailSender;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.AlternativeKeywordCache;
import com.zensario.book.domain.Banner;
import com.zensario.book.domain.BannerService;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.DocumentAccessMonitor;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.SearchOption;
import com.zensario.book.domain.UrlResolver;
import com.zensario.book.domain.navigation.NavigationIndex;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.book.domain.ChapterNavigationBuilder;
import com.zensario.book.glossary.AbbreviationJsonBuilder;
import com.zensario.book.glossary.GlossaryJsonBuilder;
import com.zensario.book.index.IndexBuilder;
import com.zensario.crawler.BookPageFactory;
import com.zensario.crawler.CrawlerDetector;
import com.zensario.html.layout.ViewerOptionsBuilder;
import com.zensario.html.layout.ViewerPageBuilder;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.LibraryResolver;
import com.zensario.library.SearchBookWork;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.render.BookExportList;
import com.zensario.render.ChapterJsonBuilder;
import com.zensario.render.LinkResolver;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;
import com.zensario.work.WorkManager;

import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.mail.AuthenticationFailedException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.text.StringEscapeUtils;

/**
 * 웹뷰어에서 사용하는 controller.
 */
public class ViewerController extends BaseController {

	@AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
	public void book(String key, String chapterKey) {
		// A non-null result from LinkResolver means the key is served elsewhere, so the chapter
		// key is appended and the client is redirected. Otherwise main renders the page in place.
		String redir = new LinkResolver(key).resolve();
		if (redir == null) {
			main(key, chapterKey);
			return;
		}
		if (StringUtils.isNotBlank(chapterKey)) {
			redir += "/" + chapterKey;
		}
		redirect(redir);
	}
	
	@AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
	public void main(String key, String chapterKey) {
		BookHolder holder = BookHolder.create(key);
		Book book = holder.getBook();
		// Unknown keys and visual books both give 404 here.
		if (book == null || book.isVisual()) {
			throw ErrorType.ERROR_404.newException();
		}
		if (book.isBlog() || book.isVideo()) {
			// Blogs and videos are sent to /r/ followed by the lowercased type name and the book
			// id.
			redirect(String.format("/r/%s/%s", book.getType().toString().toLowerCase(), book.getId()));
			return;
		}
		
		// Crawlers get a page built by BookPageFactory, or a 404 when the book's
		// disable_access_of_crawler setting is on. Only non-crawler views are passed to
		// DocumentAccessMonitor.
		if (CrawlerDetector.isCrawler(request)) {
			if (book.getConfigBoolean("disable_access_of_crawler", false)) {
				throw ErrorType.ERROR_404.newException();
			}
			
			WebUtils.writePage(response, new BookPageFactory(holder, chapterKey).build());
		} else {
			WebUtils.writePage(response, new ViewerPageBuilder(holder, chapterKey, new LibraryResolver(request)).createPage());
			
			DocumentAccessMonitor.INSTANCE.recordAccess(book, null);
		}
		
		// Articles record a visit for crawler and browser requests alike, with the book passed as
		// both target arguments.
		if (book.isArticle()) {
			new VisitRecorder().recordBook(book, book, request, response);
		}
	}

	@AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
	public JsonObject getOption(String key) {
		BookHolder holder = BookHolder.create(key);
		Book book = holder.getBook();

		// A second holder is built around the same book and export type, but carrying the book's
		// primary publishing, looked up by id.
		return new ViewerOptionsBuilder(new BookHolder(book, PublishingLookup.findPrimaryByBookId(book.getId()), holder.getExportType())).buildOptions();
	}

	@AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
	public JsonArray chapters(String key) {
		// closeContext runs in finally, so the numbering context is closed whether building the
		// navigation succeeds or throws.
		try {
			BookHolder holder = BookHolder.create(key);
			return new ChapterNavigationBuilder(holder).buildNavigation();
		} finally {
			NumberingContext.closeContext();
		}
	}	

	@AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
	public JsonArray index(BookHolder holder) {
		// The numbering context is closed in finally, for the same reason as in chapters.
		try {
			return new IndexBuilder().toJsonArray(holder);
		} finally {
			NumberingContext.closeContext();
		}
	}	
	
	@AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
	public JsonArray glossary(BookHolder holder) {
		return new GlossaryJsonBuilder(holder).toJson();
	}	
	
	@AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
	public JsonArray abbreviation(BookHolder holder) {
		return new AbbreviationJsonBuilder(holder).toJson();
	}
	
	@AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
	public JsonObject getChapter(String key, String chapterKey) {
		BookHolder holder = BookHolder.create(key);
		
		// Lookup order: first a node in the navigation index. Then, in publishing mode, a chapter
		// or element of this book that the navigation lacks, which is reported as
		// CONTENT_CREATED_AFTER_TAG. Then, for WEB_INCLUDE_HIDE exports, a context id from the
		// index. Last, a URL from UrlResolver.
		NavigationIndex nav = NavigatorCache.INSTANCE.navigatorForHolder(holder);
		JsonObject nd = nav.getChapterNodeById(chapterKey);
		if (nd != null) {
			return new JsonObject("chapter", nd.getString("contextId"));
		}

		if (holder.isPublishingMode()) {
			String bookId = holder.getBook().getId();

			Chapter chapter = Chapter.findById(chapterKey);
			if (chapter == null) {
				ChapterElement element = ChapterElementHelper.findElementCached(chapterKey);
				if (element != null) {
					chapter = element.getChapter();
				}
			}
			if (chapter != null) {
				// A chapter from another book falls through to the later checks instead of
				// returning the error.
				if (bookId.equals(chapter.getBookId())) {
					return new JsonObject("errorType", ErrorType.CONTENT_CREATED_AFTER_TAG);
				}
			}
		}
		
		if (holder.getExportType() == ExportType.WEB_INCLUDE_HIDE) {
			String contextId = nav.getContextId(chapterKey);
			if (contextId != null) {
				return new JsonObject("chapter", contextId);
			}
		}

		String path = new UrlResolver().resolve(chapterKey);
		if (path == null) {
			// When no URL resolves, a WV_404_FALLBACK preference of "index" returns the
			// "__INDEX__" marker. Any other value sends the client to the document view path for
			// the key.
			if ("index".equals(Preference.WV_404_FALLBACK.getString())) {
				path = "__INDEX__";
			} else {
				path = "/r/document/view/" + chapterKey;
			}
		}
		return new JsonObject("href", path);
	}
	
	@AccessControl2(allowAnonymous = true)
	public JsonObject getProgressRate(String key) {
		return NavigatorCache.INSTANCE.rateJson(key);
	}

	@AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
	public void content(final String key, String chapterKey) {
		BookHolder holder = BookHolder.create(key);
		
		final Book book = holder.getBook();

		// Articles always show their first chapter and ignore chapterKey.
		final Chapter chapter = book.isArticle() ? holder.getChapters().get(0) : holder.findChapter(chapterKey);
		if (chapter == null) {
			throw ErrorType.ERROR_404.newException();
		}

		// Crawlers and non-Ajax requests are redirected to the chapter's document view. Only Ajax
		// calls receive chapter JSON.
		if (CrawlerDetector.isCrawler(request)) {
			if (book.getConfigBoolean("disable_access_of_crawler", false)) {
				throw ErrorType.ERROR_404.newException();
			}

			redirect("/r/document/view/" + chapter.getId());
			
		} else {
			if (WebUtils.isAjax(request)) {
				// CachedPage is keyed by the servlet path and the remember-me authentication
				// result, and it is given a supplier that renders the chapter JSON.
				writeBytes("application/json; charset=UTF-8", new CachedPage(request.getServletPath(), RememberMeAuth.authenticate(request, response)).getBytes(() -> {
					return new ChapterJsonBuilder(holder, chapter).toJson().render();
				}));
				
				DocumentAccessMonitor.INSTANCE.recordAccess(book, chapter);
			} else {
				redirect("/r/document/view/" + chapter.getId());
			}
		}

		// Every path that does not throw reaches this line, redirects included, so each one
		// records a visit.
		new VisitRecorder().recordBook(book, chapter, request, response);
	}
	
	@AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
	public JsonObject search(String key, JsonObject body) {
		BookHolder holder = BookHolder.create(key);
		
		String query = body.getString("query");
		SearchOption opt = new SearchOption(body.getObject("filter"));
		
		// The search runs as a job submitted to WorkManager, and its result is returned as is. The
		// query is then recorded as a visit inside SqlTransaction.execute.
		JsonObject result = WorkManager.instance.submit(new SearchBookWork(holder, query, opt));

		SqlTransaction.execute(() -> {
			new VisitRecorder().recordQuery(holder.getBook(), query, request, response);
		});
		
		return result;
	}

	@AccessControl2(allowAnonymous = true)
	public JsonArray keywordSuggestion(Book book) {
		// The query text comes from the request parameter "query", not from a body.
		return AlternativeKeywordCache.getInstance().findKeywordIdsJson(book, stringParameter("query"));
	}
	
	@AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
	public void getOptions(String key) {
		final BookHolder holder = BookHolder.create(key);

		// User fields are written only when a user is logged in, and logined tells the client
		// which case applies.
		writeJsonObject(root -> {
			root.putBoolean("editable", holder.isEditable());
			
			User user = currentUser();					
			root.putBoolean("logined", user != null);
			if (user != null) {
				root.putString("userid", user.getUserid());
				root.putString("username", user.getName());
			}
			root.putArray("banners", array -> {
				for (Banner banner : BannerService.getBookBanners(holder)) {
					array.addValue(banner.toJson(JsonMode.WEB));
				}
			});
		});
	}
	
	@AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
	public JsonArray getExportFiles(BookHolder holder) {
		return new BookExportList().listExports(holder);
	}

	@AccessControl2(allowAnonymous = true)
	public JsonObject shareByEmail(JsonObject body) {
		String target = body.getString("to");
		String subject = body.getString("subject");
		// The body is HTML-escaped before newlines become <br>, so "a<b\nc" is sent as
		// "a&lt;b<br>c".
		String content = Strings.CS.replace(StringEscapeUtils.escapeHtml4(body.getString("body")), "\n", "<br>");
		
		Mail mail = new Mail();
		mail.setType(MailType.SHARE);
		mail.setRecipient(target);
		mail.setSubject(subject);
		mail.setMessage(content);

		JsonObject root = new JsonObject();
		try {
			new MailSender().sendOrThrow(mail);			
			root.putString("content", I18n.translate("message.send_mail_success"));
		} catch (Throwable t) {
			if (AppUtils.hasCauseOfType(t, UnknownHostException.class)) {
				root.putString("error", I18n.translate("message.send_test_mail_fail_because_host"));
			} else if (AppUtils.hasCauseOfType(t, ConnectException.class)) {
				root.putString("error", I18n.translate("message.send_test_mail_fail_because_port"));
			} else if (AppUtils.hasCauseOfType(t, AuthenticationFailedException.class)) {
				root.putString("error", I18n.translate("message.send_test_mail_fail_because_id_of_password"));
			} else {
				root.putString("error", t.getMessage());
			}
		}
		return root;
	}

	/**
	 * 프로젝트 Id에 해당하는 문서목록을 가져온다.
	 */
	@AccessControl2(allowAnonymous = true)
	public JsonArray getDocumentsByProject(String id) {
		final User user = currentUser();
		final JsonArray array = new JsonArray();
		
		// Books of the project are visited in title order. A book is skipped only when the user
		// cannot access it and it also has no primary publishing.
		ModelQueries.forEach(Book.class, cond -> cond.addEqual("R_PROJECT_ID", id), OrderBy.asc("R_TITLE"), book -> {
			if (!book.canAccess(user) && PublishingLookup.findPrimaryByBookId(book.getId()) == null) {
				return;
			}
			array.addValue(book.toJson(JsonMode.SIMPLE));
		});
		
		return array;
	}
	
}
