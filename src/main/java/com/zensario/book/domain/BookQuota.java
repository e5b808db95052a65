/*
 * Decides whether the current user may create one more document of this quota's type by counting
 * their existing documents against a limit. Outside service mode and for admins canCreate always
 * answers true. Users whose "by_account" preference is "true" and who have an Account under their
 * id get that account's limits in place of the defaults.
 */
package com.zensario.book.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Account;
import com.zensario.base.domain.User;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;

/**
 * Quota enforcer that limits the number of books or visual documents a user can create.
 * Checks against configured limits, optionally using account-specific quotas.
 */
public final class BookQuota {
	
	/**
	 * Compared only with "visual". The DocumentType constructor lowercases, so VISUAL becomes
	 * "visual"; the no-arg constructor uses "book". Any other value is counted against bookLimit.
	 */
	private final String type;
		
	/**
	 * These defaults hold until canCreate loads account limits into the fields, so the getters
	 * return account values only after that call.
	 */
	private int bookLimit = 3;
	
	private int visualLimit = 1;
	
	public BookQuota() {
		this("book");
	}
	
	public BookQuota(DocumentType type) {
		this.type = type.toString().toLowerCase();
	}
	
	public BookQuota(String type) {
		this.type = type;
	}
	
	public final int getBookLimit() {
		return bookLimit;
	}
	
	public final int getVisualLimit() {
		return visualLimit;
	}
	
	public final boolean canCreate() {
		if (!AppUtils.isServiceMode()) return true;
		
		User user = RequestContext.requireUser();
		if (user.isAdmin()) return true;
		
		if ("true".equals(user.getPreference("by_account"))) {
			Account a = ModelQueries.findById(Account.class, user.getId());
			if (a != null) {
				this.bookLimit = a.getNumberOfBook();
				this.visualLimit = a.getNumberOfVisual();				
			}
		}
		Condition c = new Condition();
		c.addEqual("CREATOR", user.getUserid());
		if ("visual".equals(type)) {
			c.addEqual("TYPE", DocumentType.VISUAL);
			// Strict less-than: with visualLimit 1 and one existing visual document, 1 < 1 is
			// false and creation is refused.
			return ModelQueries.count(Book.class, c) < visualLimit;
		} else {
			// Non-visual quota counts every document of this creator whose TYPE is not VISUAL.
			c.addNotEqual("TYPE",  DocumentType.VISUAL);
			return ModelQueries.count(Book.class, c) < bookLimit;
		}
	}
}
