/*
 * Admin tools for a list of all documents. Both methods throw IllegalStateException when the
 * SUPPORT_DOCUMENT_LIST_FOR_ADMIN preference is false. load renders the AllDocuments view from a
 * BookAccessIndex built for the current user. setOwnership grants book ownership inside a
 * transaction.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Book;
import com.zensario.model.AccessControlHelper;

public class DocumentListController extends BaseController {

	@AccessControl2(
			roles = { Role.ADMIN }
	)
	public ViewResult load() {
		if(Preference.SUPPORT_DOCUMENT_LIST_FOR_ADMIN.isFalse()) {
			throw new IllegalStateException();
		}
		return new ViewResult("AllDocuments", new BookAccessIndex(currentUser()).toJson());
	}

	/**
	 * Set book ownership
	 */
	@Transactional
	@AccessControl2(
			roles = { Role.ADMIN }
	)
	public void setOwnership(Book book, User user) {
		if(Preference.SUPPORT_DOCUMENT_LIST_FOR_ADMIN.isFalse()) {
			throw new IllegalStateException();
		}
		// A null book makes the call do nothing after the preference check.
		if(book != null) {
		    // Ownership is granted only when the check for the given user fails, so repeating the
		    // call on an owned book changes nothing.
		    if(!AccessControlHelper.hasAccess(book, user, AccessControlType.BOOK_OWNER)) {
                AccessControlHelper.grant(AccessControlType.BOOK_OWNER, book);
            }
		}
	}

}
