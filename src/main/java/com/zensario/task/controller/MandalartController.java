/*
 * Handles mandalart-type books: it renders the create and edit form, saves book fields, and
 * renders the mandalart page. create reuses update with no book, so the form opens empty. save
 * either builds a new MANDALART book and grants the caller ownership, or edits an existing one
 * after edit-right and type checks. view lets a published book be reached by anyone: browser
 * requests are redirected to the published link, while API requests and unpublished books that the
 * caller can access get a recorded visit and the built page.
 */
package com.zensario.task.controller;

import com.zensario.ErrorType;
import com.zensario.analytics.domain.VisitRecorder;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.web.WebUtils;
import com.zensario.book.BookUtils;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.ApiRequest;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.project.Project;
import com.zensario.task.html.MandalartPageBuilder;
import com.zensario.util.AppUtils;

import java.util.Collections;

public class MandalartController extends BaseController {
	@AccessControl2(roles = Role.WRITER)
    public ViewResult create() {
		return update(null);
    }
	
	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER})
	public ViewResult update(Book book) {
		JsonObject view = new JsonObject();
		
		if (book != null) {
			view.putValue("book", book.toJson(JsonMode.FORM));
		}
		
		// The project tree, built from an empty list, is offered only outside service mode or to
		// admins.
		if (!AppUtils.isServiceMode() || currentUser().isAdmin()) {
			view.putValue("projects", Project.toTreeArray(Collections.emptyList()));
		}
		
		return new ViewResult("MandalartForm", view);
	}
	
	@AccessControl2(roles = Role.WRITER)
	@Transactional
	public JsonObject save(User currentUser, JsonObject jsonObject) {
		String id;
		Book book;
		
		// Only a null id creates a book; any non-null id, even an empty one, goes through the
		// lookup.
		if ((id = jsonObject.getString("id")) == null) {
			book = new Book();
			book.setType(DocumentType.MANDALART);
			
			// applyBookFields saves the book before the owner grant, so the grant refers to a
			// stored book.
			applyBookFields(jsonObject, book);
			AccessControlHelper.grant(AccessControlType.BOOK_OWNER, book, currentUser);
		} else {
			book = BookUtils.findBookById(id);
			
			if (!book.canEdit(currentUser)) {
				throw ErrorType.ERROR_401.newException();
			}
			
			// Even a user with edit rights gets a 401 if the id names a book of another document
			// type, so this endpoint edits only mandalarts.
			if (book.getType() != DocumentType.MANDALART) {
				throw ErrorType.ERROR_401.newException();
			}
			
			applyBookFields(jsonObject, book);
		}
		
		return book.toJson(JsonMode.SIMPLE);
	}
	
	private static void applyBookFields(JsonObject jsonObject, Book book) {
		book.setTitle(jsonObject.getString("title"));
		book.setSubtitle(jsonObject.getString("subtitle"));
		book.setAttribute("R_PROJECT_ID", jsonObject.getString("project"));
		book.setLocale(jsonObject.getLocale());
		book.setConfig("support_comment", jsonObject.isTrue("supportComment"));
		book.save();
	}
	
	@AccessControl2(allowAnonymous = true)
	public void view(User currentUser, Book book) {
		Publishing publishing = PublishingLookup.findMandalartByBook(book);
		
		if (publishing == null) {
			// Without a publishing, only a signed-in user with access may view.
			if (currentUser == null || !book.canAccess(currentUser)) {
				throw ErrorType.ERROR_401.newException();
			}
		} else if (!(request instanceof ApiRequest)) {
			redirect("/" + publishing.getLink());
			return;
		}
		
		new VisitRecorder().recordHome(book.getId(), request, response);
		
		MandalartPageBuilder pageBuilder = new MandalartPageBuilder(book);
		WebUtils.writePage(response, pageBuilder.build());
	}
}
