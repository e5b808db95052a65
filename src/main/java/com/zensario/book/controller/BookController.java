/*
 * Serves the document pages and JSON endpoints of the book app. The handlers cover the viewer, the
 * management list with its filtered page query, the create and edit form with its save, the
 * default stylesheet, the chapter tree, chapter ordering, the parameter editor, an admin profile
 * and a cache reload. Most handlers rely on AccessControl2 to restrict roles and book ownership
 * before they run. Several handlers take the user and book as arguments resolved by the base
 * controller. create checks the two quotas and then delegates to update with no book, so one form
 * view serves both new and existing documents. save then either updates an owned book or creates a
 * new one and grants ownership.
 */
package com.zensario.book.controller;

import com.zensario.AppType;
import com.zensario.ErrorType;
import com.zensario.api.domain.Label;
import com.zensario.api.domain.LabelManager;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.domain.Watch;
import com.zensario.base.domain.WatchType;
import com.zensario.base.license.InvalidLicenseType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Cacheable;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.PropertyText;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookCache;
import com.zensario.book.domain.BookFilter;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.BookLabelLoader;
import com.zensario.book.domain.BookOwnershipSync;
import com.zensario.book.domain.BookQuota;
import com.zensario.book.domain.BookTreeBuilder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.SpecialChapterBuilder;
import com.zensario.book.domain.WebViewerMainType;
import com.zensario.book.page.WebPage;
import com.zensario.book.tool.BookLabelConfigurer;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.html.page.LicenseErrorPage;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ChapterTables;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;
import com.zensario.quota.LicenseQuota;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.StylesheetBuilder;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeType;
import com.zensario.theme.loader.XmlThemeLoader;
import com.zensario.util.AppUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The controller class to cope with creation, modification and search of documents.
 */
public class BookController extends BaseController {

	@Transactional
	public void setLabels() {
		new BookLabelConfigurer().configureLabels();
	}

	/**
	 * Displays the document viewer page.
	 * <p>
	 * In case the book's type is {@link DocumentType#MANDALART}, the Mandalart viewer will be rendered, 
	 * otherwise a normal document viewer will be rendered.
	 * </p>
	 * 
	 * @param user the current user
	 * @param book the current book
	 * @return a view result to display the document viewer page or Mandalart viewer
	 */
	@AccessControl2(roles = {Role.WRITER, Role.READER}, handler = BookAccessHandler.class, accessTypes = { AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER } )
	@Cacheable(timeout = 1)
	public ViewResult view(User user, Book book) {
		JsonObject result = new JsonObject();
		// The "tableSplitRequired" flag is sent only to owners of books, articles and blogs whose
		// chapter table split key is out of date; other viewers never see it.
		if ((book.isBook() || book.isArticle() || book.isBlog()) && book.isOwner(user)) {
			if (!ChapterTables.isSplitKeyCurrent(book)) {
				result.putBoolean("tableSplitRequired", true);
			}
		}
		result.putValue("book", book.toJson(JsonMode.VIEW));
		result.putBoolean("disableFileExport", Preference.DISABLE_FILE_EXPORT.getBoolean());
		result.putBoolean("owner", book.isOwner(user));
		result.putBoolean("collaborator", book.isCollaborator(user));
		// A Mandalart gets its own view but receives the same JSON as the normal viewer.
		if (book.getType() == DocumentType.MANDALART) {
			return new ViewResult("Mandalart", result);
		}
		return new ViewResult("Book", result);
	}

	/**
	 * Displays the document management page.
	 * 
	 * @param user the current user
	 * @return the display page
	 */
	@AccessControl2(roles = {Role.WRITER, Role.READER})
	public ViewResult load(User user) {
		JsonObject json = new JsonObject();
		// Video creation is offered everywhere except in service mode, where only admins get it.
		json.putBoolean("videoCreatable", !AppUtils.isServiceMode() || user.isAdmin());
		json.putValue("projects", Project.toTreeArray(Collections.emptyList()));
		// The project list is client-sortable only when projects aren't forced to sort by name.
		json.putBoolean("projectSortable", !Preference.SORT_PROJECT_BY_NAME.getBoolean());
		json.putBoolean("disableFileExport", Preference.DISABLE_FILE_EXPORT.getBoolean());
		return new ViewResult("Books", json);
	}

	/**
	 * Displays the document management page.
	 * <p>
	 * Same as {@link #load(User)}.
	 * </p>
	 * 
	 * @param user the current user
	 * @return the display page
	 */
	@AccessControl2(roles = {Role.WRITER, Role.READER})
	public ViewResult list(User user) {
		return load(user);
	}

	/**
	 * Queries the user's visible documents meeting the filter criteria.
	 * <p>
	 * The filter criteria are passed by a JSON object.
	 * </p>
	 * 
	 * @param user the current user
	 * @param filterJson the JSON object to provide the filter criteria
	 * @return the query result
	 */
	@AccessControl2(roles = { Role.WRITER, Role.READER })
	@Cacheable(timeout = 1)
	public JsonObject page(User user, JsonObject filterJson) {
		BookFilter filter = new BookFilter(filterJson);
		// Books come from the filtered listing for the current user; the label filter below
		// narrows this list in memory.
		List<Book> books = BookUtils.listBooksForUser(currentUser(), filter);
		
		String labelId = filterJson.getString("label");
		// When a label id is given, only books that the label targets are kept, in the order of
		// the listing.
		if (labelId != null) {
			Label label = LabelManager.getInstance().getLabel(labelId);
			books = books.stream().filter(b -> label.hasTarget(b.getId())).collect(Collectors.toList());
		}
		// books is reassigned above, so it isn't effectively final; this copy lets the lambdas
		// below capture the list.
		List<Book> pageBooks = books;
		
		// With no matching books the result is an empty object, without a "books" or "labels" key.
		if (pageBooks.isEmpty())
			return new JsonObject();
		
		// Maps book id to public link for publishings with a non-null, non-blank link; if a book
		// has several, the last one read overwrites the others.
		Map<String, String> linkMap = new HashMap<>();
		ModelQueries.forEach(Publishing.class,
				spec -> {
					spec.addIsNotNull("R_LINK");
					spec.addInValues("R_BOOK_ID", pageBooks);
				},
				publish -> {
					String link = publish.getLink();
					if (StringUtils.isNotBlank(link))
						linkMap.put(publish.getBookId(), link);
				});
		
		// Collects the ids of the books this user watches, i.e. their BOOK watches.
		Set<String> watchedBookIds = new HashSet<>();
		ModelQueries.forEach(Watch.class,
				spec -> {
					spec.addEqual("R_TYPE", WatchType.BOOK);
					spec.addEqual("R_CREATOR", user.getUserid());
				},
				watch -> {
					watchedBookIds.add(watch.getSubject());
				});
		
		JsonObject result = new JsonObject();
		result.putArray("books", array -> pageBooks.forEach(book -> {
			String bookId = book.getId();
			JsonObject json = book.toJson(JsonMode.PAGE);
			// The "watched" and "link" keys are added only when true or present, so clients must
			// treat absence as false or none.
			if (watchedBookIds.contains(bookId))
				json.putBoolean("watched", true);
			if (linkMap.containsKey(bookId))
				json.putString("link", "/" + linkMap.get(bookId));
			array.addValue(json);
		}));
		
		BookLabelLoader loader = new BookLabelLoader();
		// Labels are loaded for the books on this page only and serialized in SIMPLE mode.
		result.putValue("labels", JsonConverter.toJsonArrayWithMode(loader.loadLabels(pageBooks), JsonMode.SIMPLE));
		return result;
	}

	/**
	 * Displays the document creation page.
	 * <p>
	 * The document type will decide which attributes will display on the document creation page.
	 * </p>
	 * 
	 * @param user the current user
	 * @param type the document type
	 * @return the document creation page
	 */
	@AccessControl2(roles = Role.WRITER)
	public ViewResult create(User user, DocumentType type) {
		// The type-specific book quota is checked first and reported through the Error view with
		// its book and visual limits; the license capacity is checked second.
		BookQuota bq = new BookQuota(type);
		if (!bq.canCreate()) {
			JsonObject json = new JsonObject();
			json.putEnum("error", ErrorType.DEMO_LICENSE_ERROR);
			json.putInt("book", bq.getBookLimit());
			json.putInt("visual", bq.getVisualLimit());
			return new ViewResult("Error", json);
		}
		
		LicenseQuota quota = LicenseQuota.forApp(AppType.BOOK);
		if (!quota.hasCapacity()) {
			LicenseErrorPage errorPage = new LicenseErrorPage(ErrorType.EXCEED_BOOK_LIMIT);
			return errorPage.getPageRunner();
		}
		// Passing a null book makes update render an empty creation form for the given type.
		return update(user, null, type);
	}

	/**
	 * Displays the document modification page.
	 * <p>
	 * The document type will decide which attributes will display on the document modification page.
	 * </p>
	 * 
	 * @param user the current user
	 * @param book the current book or <code>null</code>
	 * @param type the document type
	 * @return the document modification page
	 */
	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	public ViewResult update(User user, Book book, DocumentType type) {
		JsonObject result = new JsonObject();
		if (book != null) {
			result.putValue("book", book.toJson(JsonMode.FORM));
		} else {
			// Special chapter choices are offered only when creating a BOOK; each name is
			// translated from its key, e.g. "toc" uses "label.toc", and the raw value is what save
			// later hands to SpecialChapterBuilder.
			if (type == DocumentType.BOOK) {
				result.putArray("chapterTypes", array -> {
					for (String chapterType : new String[] {"title", "toc", "list_of_figures", "list_of_tables", "list_of_codes", "foreword", "preface", "acknowledgments", "index" }) {
						array.addObject(json -> {
							json.putString("name", I18n.translate("label." + chapterType));
							json.putString("value", chapterType);
						});
					}
				});
			}
			// A new document's options start from the global preference defaults, while an
			// existing book sends its own values through the FORM JSON.
			result.putObject("baseOption", json -> {
				json.putBoolean("disablePdfDownload", Preference.DISABLE_PDF_DOWNLOAD.getBoolean());
				json.putBoolean("disableEpubDownload", Preference.DISABLE_EPUB_DOWNLOAD.getBoolean());
				json.putBoolean("disableHtmlDownload", Preference.DISABLE_HTML_DOWNLOAD.getBoolean());
				json.putBoolean("disableWordDownload", Preference.DISABLE_WORD_DOWNLOAD.getBoolean());
				json.putBoolean("useArabicForFrontMatter", Preference.USE_ARABIC_FOR_FRONT_MATTER.getBoolean());
				json.putBoolean("startChapterInOdd", Preference.START_CHAPTER_IN_ODD.getBoolean());
				json.putString("unfoldTocLevel", Preference.UNFOLD_TOC_LEVEL.getString());
				json.putBoolean("indentAfterHeading", Preference.INDENT_AFTER_HEADING.getBoolean());
				json.putBoolean("preventImageResize", Preference.PREVENT_IMAGE_RESIZE.getBoolean());
				json.putBoolean("preventImageFloatInPdf", Preference.PREVENT_IMAGE_FLOAT_IN_PDF.getBoolean());
				json.putBoolean("supportComment", Preference.SUPPORT_COMMENT.getBoolean());
				json.putBoolean("supportFeedback", Preference.SUPPORT_FEEDBACK.getBoolean());
				json.putBoolean("supportSharing", Preference.SUPPORT_SHARING.getBoolean());
				json.putBoolean("disableAccessOfCrawler", Preference.DISABLE_ACCESS_OF_CRAWLER.getBoolean());
			});
		}
		if (type != null)
			result.putEnum("type", type);
		// Projects and libraries are offered only outside service mode or to admins.
		if (!AppUtils.isServiceMode() || user.isAdmin()) {
			result.putValue("projects", Project.toTreeArray(Collections.emptyList()));
			
			// Libraries are listed when either the requested type or the existing book's type
			// supports them.
			if ((type != null && type.isSupportLibrary()) || (book != null && book.getType().isSupportLibrary())) {
				result.putValue("libraries", Library.getArray());
			}
		}
		
		result.putValue("themes", Theme.listByType(ThemeType.WEB));
		result.putValue("layouts", WebViewerLayout.listAll());
		result.putValue("mainTypes", WebViewerMainType.all());
		result.putValue("pages", WebPage.getPagesArray());
		result.putValue("csses", WebPage.getCssArray());
		
		return new ViewResult("BookForm", result);
	}

	/**
	 * Saves a created or modified document.
	 * 
	 * @param user the current user
	 * @param inJson the JSON object to provide document attributes
	 * @return the created or modified document
	 */
	@AccessControl2(roles = Role.WRITER)
	@Transactional
	public JsonObject save(User user, final JsonObject inJson) {
		Book book = null;
		String bookId = inJson.getString("id");
		// A blank or missing id means a new, not yet persistent Book; otherwise the stored book is
		// loaded and overwritten field by field below.
		if (StringUtils.isBlank(bookId)) {
			book = new Book();
		} else {
			book = BookUtils.findBookById(bookId);
		}
		RequestContext.cacheModel(book);
		
		book.setTitle(inJson.getString("title"));
		book.setSubtitle(inJson.getString("subtitle"));
		book.setEdition(inJson.getString("edition"));
		book.setAuthor(inJson.getString("author"));
		book.setSubject(inJson.getString("subject"));
		book.setKeywords(inJson.getString("keywords"));
		book.setParameters(inJson.getString("parameters"));
		book.setLocale(inJson.getLocale("locale"));
		book.setAttribute("R_PROJECT_ID", inJson.getString("project"));
		book.setAttribute("R_LIBRARY_ID", inJson.getString("library"));
		
		book.setAttribute("R_WEB_THEME_ID", inJson.getString("theme"));
		book.setAttribute("R_WEB_VIEWER_LAYOUT_ID", inJson.getString("layout"));
		book.setAttribute("R_WEB_VIEWER_MAIN_TYPE", inJson.getString("mainType"));
		book.setAttribute("R_WEB_VIEWER_MAIN_PAGE_ID", inJson.getString("mainPage"));
		book.setAttribute("R_CSS_ID", inJson.getString("css"));
		// Config is given as key/value pairs. The value "NONE" for the three TOC levels is stored
		// as null. disable_search_suggestions is the inverse of the supportSearchSuggestions
		// checkbox.
		book.setConfig(
				"disable_pdf_download", inJson.isTrue("disablePdfDownload"),
				"disable_epub_download", inJson.isTrue("disableEpubDownload"),
				"disable_html_download", inJson.isTrue("disableHtmlDownload"),
				"disable_word_download", inJson.isTrue("disableWordDownload"),
				"use_arabic_for_front_matter", inJson.isTrue("useArabicForFrontMatter"),
				"start_chapter_in_odd", inJson.isTrue("startChapterInOdd"),
				"hide_toc_level", "NONE".equals(inJson.getString("hideTocLevel")) ? null : inJson.getString("hideTocLevel"),
				"toc_of_main_level", "NONE".equals(inJson.getString("tocOfMainLevel")) ? null : inJson.getString("tocOfMainLevel"),
				"unfold_toc_level", "NONE".equals(inJson.getString("unfoldTocLevel")) ? null : inJson.getString("unfoldTocLevel"),
				"indent_after_heading", inJson.isTrue("indentAfterHeading"),
				"prevent_image_resize", inJson.isTrue("preventImageResize"),
				"prevent_image_float_in_pdf", inJson.isTrue("preventImageFloatInPdf"),
				"disable_search_suggestions", !inJson.isTrue("supportSearchSuggestions"),
				"support_comment", inJson.isTrue("supportComment"),
				"support_feedback", inJson.isTrue("supportFeedback"),
				"support_sharing", inJson.isTrue("supportSharing"),
				"disable_access_of_crawler", inJson.isTrue("disableAccessOfCrawler"),
				"preserve_uuid", inJson.isTrue("preserveUuid"),
				"theme_color", inJson.getString("themeColor"),
				"icon", inJson.getString("icon")
				);
		// Ownership is checked after the fields were set but before saving, so a non-owner's
		// changes are never saved and the exception ends the transaction.
		if (book.isPersistent()) {
			if (!book.isOwner(user))
				throw ErrorType.ERROR_401.newException();
			
			book.save();
			// An article keeps its first chapter's title, subtitle and author in step with the
			// book's own values.
			if (book.isArticle()) {
				Chapter article = book.getChapters().get(0);
				article.setTitle(book.getTitle());
				article.setSubtitle(book.getSubtitle());
				article.setAuthor(book.getAuthor());
				article.save();
			}
			
			BookOwnershipSync ownershipSync = new BookOwnershipSync(book);
			ownershipSync.syncOwners();
		} else {
			// Before a new book is first saved, the quota for DocumentType.BOOK and then the
			// license capacity are checked; a failure throws instead of returning an error view.
			BookQuota bq = new BookQuota(DocumentType.BOOK);
			if (!bq.canCreate()) {
				throw ErrorType.DEMO_LICENSE_ERROR.newExceptionWithMessage(I18n.translateWithArgs("label.book_creation_limit", bq.getBookLimit(), bq.getVisualLimit()));
			}
			
			LicenseQuota quota = LicenseQuota.forApp(AppType.BOOK);
			if (!quota.hasCapacity()) {
				throw ErrorType.EXCEED_BOOK_LIMIT.newExceptionWithMessage(InvalidLicenseType.EXCEED_BOOK_LIMIT.getMsg());
			}
			
			// The type is set only on creation, so saving an existing book never changes its type;
			// an unknown type name makes valueOf throw.
			book.setType(DocumentType.valueOf(inJson.getString("type")));
			book.save();
			
			// A new book gets the chosen special chapters, and a new article gets exactly one
			// CHAPTER, which later reads through getChapters().get(0) depend on.
			if (book.isBook()) {
				JsonArray array = inJson.getArray("chapterTypes");
				if (array != null) {
					SpecialChapterBuilder builder = new SpecialChapterBuilder(book);
					array.forEachString(builder::addSpecialChapter);
				}
			} else if (book.isArticle()) {
				Chapter chapter = new Chapter();
				chapter.setType(ChapterType.CHAPTER);
				book.addChapter(chapter);
			}
			
			// The creator always becomes owner; when SET_ADMIN_AS_OWNER is on and the creator
			// isn't an admin, every admin user is granted ownership as well.
			AccessControlHelper.grant(AccessControlType.BOOK_OWNER, book, user);
			if (Preference.SET_ADMIN_AS_OWNER.getBoolean() && !user.isAdmin()) {
				Iterator<User> users = Users.iterateUsers();
				while (users.hasNext()) {
					User u = users.next();
					if (u.isAdmin()) {
						AccessControlHelper.grant(AccessControlType.BOOK_OWNER, book, u);
					}
				}
			}
		}
		return book.toJson(JsonMode.SIMPLE);
	}

	/**
	 * Writes the default document stylesheet without font sizes for general text and table cells.
	 */
	public void getCss() {
		response.setContentType("text/css; charset=UTF-8");
		XmlThemeLoader themeLoader = new XmlThemeLoader();
		Theme theme = themeLoader.loadDefault();
		
		// Font sizes are removed from the general text, table header cell and table cell styles of
		// the default theme before the stylesheet is built, so these elements carry no font size
		// from it.
		Style displayStyle = theme.getStyleByType(StyleType.GENERAL);
		PropertyType type = PropertyType.FONT_SIZE;
		displayStyle.removeProperty(type);
		displayStyle = theme.getStyleByType(StyleType.TABLE_HEADER_CELL);
		displayStyle.removeProperty(type);
		displayStyle = theme.getStyleByType(StyleType.TABLE_CELL);
		displayStyle.removeProperty(type);
		
		StylesheetBuilder builder = new StylesheetBuilder(theme, false);
		String navigationCss = builder.build();
		writeCss(navigationCss);
	}

	/**
	 * Returns the document data in JSON format.
	 */
	public void json() {
		// The third path segment may be either a book id or a chapter id; when neither resolves,
		// the response is 404.
		Book book = BookUtils.findBookByIdOrChapterId(pathSegment(2));
		if (book == null)
			throw ErrorType.ERROR_404.newException();
		
		writeJsonObject(json -> {
			json.putString("id", book.getId());
			json.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.MD));
			json.putEnum("type", book.getType());
			if (book.isArticle()) {
				json.putString("articleChapterId", book.getChapters().get(0).getId());
			}
		});
	}

	/**
	 * Queries the chapter tree of the requested book.
	 * 
	 * @param user the current user
	 * @param isbn the key of the requested book
	 * @return the chapter tree
	 */
	@AccessControl2(allowAnonymous = true)
	public JsonArray getChapters(User user, String isbn) {
		BookHolder holder = BookHolder.create(isbn);
		Book book = holder.getBook();
		// Access is allowed when the book has a primary publishing or when the user can access it;
		// otherwise 401 is thrown.
		if (PublishingLookup.findPrimaryByBookId(book.getId()) == null && !book.canAccess(user))
			throw ErrorType.ERROR_401.newException();
		
		return new BookTreeBuilder().toNodes(holder);
	}

	/**
	 * Sorts the chapters of a document.
	 * 
	 * @param bookId the document's ID
	 * @param orderArray the chapters' sequence
	 */
	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	@Transactional
	public void sort(String bookId, JsonArray orderArray) {
		// Every chapter id must belong to bookId before anything is reordered; an id that resolves
		// to no book passes this check.
		orderArray.forEachString(chapterId -> {
			Book owner = BookUtils.findBookByIdOrChapterId(chapterId);
			if (owner != null && !owner.getId().equals(bookId))
				throw ErrorType.ERROR_401.newException();
		});
		ModelQueries.reorder(Chapter.class, orderArray);
		// The book is invalidated after reordering so its new chapter order is read back.
		BookUtils.invalidateBook(bookId);
	}

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	public JsonArray getParameters(Book book) {
		// The stored parameter text is parsed into a JSON array; setParameters below formats such
		// an array back into text, so the two round-trip.
		String parameters = book.getParameters();
		return PropertyText.parseProperties(parameters);
	}

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	@Transactional
	public void setParameters(Book book, JsonArray parametersArray) {
		String parameters = PropertyText.formatProperties(parametersArray);
		book.setParameters(parameters);
		book.save();
	}

	@AccessControl2(roles = Role.ADMIN, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	public JsonObject profile(Book book) {
		JsonObject json = book.toJson(JsonMode.SIMPLE);
		// Lists the SIMPLE JSON of every publishing whose R_BOOK_ID is this book.
		json.putArray("publishings", array -> {
			ModelQueries.forEach(Publishing.class,
					spec -> spec.addEqual("R_BOOK_ID", book.getId()),
					publish -> {
						array.addValue(publish.toJson(JsonMode.SIMPLE));
					});
		});
		
		return json;
	}

	@AccessControl2(roles = Role.ADMIN)
	public void refreshCache() {
		// Reloads the whole book cache.
		BookCache.getInstance().reload();
	}
}
