/*
 * Turns document tokens and ids into redirects, JSON references, navigation data and per-user
 * permission flags. open tries each kind of record in a fixed order and redirects to the editor or
 * viewer for the first match. It answers 404 when nothing matches. Whether a user gets the editor
 * or the viewer is decided by hasBookAccess, which checks owner or collaborator access.
 * getAccessControl looks the same kinds of ids up and returns only the flags that apply to the
 * record it finds.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.DocumentTreeType;
import com.zensario.book.domain.ResourceRef;
import com.zensario.book.domain.UrlResolver;
import com.zensario.book.domain.navigation.NavigationMenuBuilder;
import com.zensario.book.domain.navigation.NavigationTreeBuilder;
import com.zensario.book.page.WebPage;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Channel;
import com.zensario.util.AppUtils;
import com.zensario.visual.domain.VisualPage;

import org.apache.commons.lang3.StringUtils;

public class DocumentController extends BaseController {

	@AccessControl2(
			allowAnonymous = true
	)
	public JsonObject any(String token) {
		ResourceRef ref = new ResourceRef(token);
		return ref.toJson(JsonMode.SIMPLE);
	}

	@AccessControl2(
			allowAnonymous = true
	)
	public void view(String token) {
		String url = new UrlResolver().resolve(token);
		// A null result from the resolver means the token is unknown, so the request gets a 404.
		if(url == null) {
			throw ErrorType.ERROR_404.newException();
		}
		redirect(url);
	}
	
	@AccessControl2(
			allowAnonymous = true
	)
	public void alwaysPresent(String token) {
		// No lookup is done; any token is passed on to the book viewer.
		redirect("/r/viewer/book/" + token);
	}

	@AccessControl2(
			allowAnonymous = true
	)
	public void open(String token) {
		if(StringUtils.isBlank(token)) {
			throw ErrorType.ERROR_404.newException();
		}
		// long tokens carry a suffix after '_' that is cut off
		if(token.length() > 16) {
			int i = token.indexOf("_");
			// A token longer than 16 characters must contain "_". For example,
			// "abcdefghijklmnop_xyz" (20 characters) becomes "abcdefghijklmnop", while "abc_def"
			// (7 characters) is kept whole.
			if(i == -1) {
				throw ErrorType.ERROR_404.newException();
			}
			token = token.substring(0, i);
		}
		Book book = BookUtils.findBookById(token);
		if(book != null) {
			// Visual books always open in the visual editor, whatever access the user has.
			if(book.isVisual()) {
				redirect("/r/visual_editor/open/" + token);
			} else if(hasBookAccess(book)) {
				if(book.isArticle()) {
					// An article opens its first chapter in the editor, which needs at least one
					// chapter to exist.
					redirect("/r/editor/edit/" + book.getChapters().get(0).getId());
				} else {
					redirect("/!#/r/book/view/" + token);
				}
			} else {
				redirect("/r/viewer/book/" + token);
			}
			return;
		}
		// Without the book app, only visual pages are tried after books.
		if(AppUtils.hasBookApp()) {
			Chapter chapter = Chapter.findById(token);
			if(chapter != null) {
				Book chapterBook = chapter.getBook();
				// A chapter whose edit_disabled config is true opens in the viewer even for
				// owners, anchored at the chapter id.
				if(hasBookAccess(chapterBook) && !chapter.getConfigBoolean("edit_disabled", false)) {
					redirect("/r/editor/edit/" + token);
				} else {
					redirect("/r/viewer/book/" + chapterBook.getId() + "#" + token);
				}
				return;
			}
			// A chapter element opens its chapter, with the element id as the anchor.
			ChapterElement element = ChapterElementHelper.findElementCached(token);
			if(element != null) {
			    chapter = element.getChapter();
			    book = chapter.getBook();
				if(hasBookAccess(book) && !chapter.getConfigBoolean("edit_disabled", false)) {
					redirect("/r/editor/edit/" + chapter.getId() + "#" + token);
				} else {
					redirect("/r/viewer/book/" + book.getId() + "#" + token);
				}
				return;
			}
			WebPage page = WebPage.findPage(token);
			if(page != null) {
				redirect("/r/web_page_editor/load/" + page.getId());
				return;
			}
			Library library = Library.findById(token);
			if(library != null) {
				redirect("/!#/r/library/view/" + library.getId());
				return;
			}
			Channel channel = Channel.findById(token);
			if(channel != null) {
				// Internal channels open in the app's channel view; all others open on the forum's
				// most recent page.
				if(channel.isInternal()) {
					redirect("/!#/r/channel/view/" + token);
				} else {
					redirect("/r/forum/most_recent/" + token);
				}
				return;
			}
		}
		VisualPage page = VisualPage.findById(token);
		if(page != null) {
			redirect("/r/visual_editor/open/" + page.getAttribute("R_BOOK_ID") + "#" + token);
			return;
		}
		throw ErrorType.ERROR_404.newException();
	}

	/**
	 * True when the current request has owner or collaborator access to the book.
	 */
	private static boolean hasBookAccess(Book book) {
		return AccessControlHelper.hasAccess(book,
				AccessControlType.BOOK_OWNER,
				AccessControlType.BOOK_COLLABORATOR);
	}

	public JsonObject documents(User currentUser, String type) {
		NavigationMenuBuilder builder = new NavigationMenuBuilder();
		// The type string is mapped through DocumentTreeType.get before the menu is built for the
		// user.
		return builder.buildMenu(currentUser, DocumentTreeType.get(type));
	}

	public JsonObject document(Book book) {
		RequestContext.cacheModel(book);
		DocumentTreeType type = DocumentTreeType.get(stringParameter("type"));
		// Only chapters are shown when the third path segment is exactly "show_only_chapters".
		boolean chaptersOnly = "show_only_chapters".equals(pathSegment(3));
		return new NavigationTreeBuilder(type, book, chaptersOnly).toJson();
	}

	@AccessControl2(
			allowAnonymous = true
	)
	public JsonObject getAccessControl(User currentUser, String id) {
		JsonObject json = new JsonObject();

		// Anonymous callers always get an empty object.
		if(currentUser != null) {
			Book book;
			Chapter chapter;

			ChapterElement element = null;
			// Lookup order is chapter, then book, then element. A chapter match sets preview, and
			// a direct book match sets dashboard.
			chapter = Chapter.findById(id);
			if(chapter == null) {
				book = BookUtils.findBookById(id);
				if(book == null) {
					element = ChapterElementHelper.findElementCached(id);
					if(element != null) {
						chapter = element.getChapter();
						book = chapter.getBook();
					}
				} else {
					json.putBoolean("dashboard", true);
				}
			} else {
				book = chapter.getBook();
				json.putBoolean("preview", true);
			}
			if(book != null) {
				json.putBoolean("viewer", true);

				boolean canEdit = book.canEdit(currentUser);
				if(chapter != null && canEdit) {
					json.putBoolean("edit", true);
				}

				// chapter is null here only when the id named the book itself, so update is
				// flagged only for book ids.
				if(chapter == null && book.canEdit(currentUser)) {
					json.putBoolean("update", true);
				}

				// Articles get preview and edit flags even when canEdit is false.
				if(book.isArticle()) {
					json.putBoolean("preview", true);
					json.putBoolean("edit", true);
				}
				
				// Revision is flagged for editable book or chapter ids, never for element ids.
				if(canEdit && element == null) {
					json.putBoolean("revision", true);
				}
			} else {
				// Reached when no book was found. A library or web page yields edit and viewer; a
				// channel yields edit only.
				Library library = Library.findById(id);
				if(library != null) {
					json.putBoolean("edit", true);
					json.putBoolean("viewer", true);
				} else {
					WebPage page = WebPage.findById(id);
					if(page != null) {
						json.putBoolean("edit", true);
						json.putBoolean("viewer", true);
					} else {
						Channel channel = ModelQueries.findById(Channel.class, id);
						if(channel != null) {
							json.putBoolean("edit", true);
						}
					}
				}
			}
		}
		return json;
	}
}
