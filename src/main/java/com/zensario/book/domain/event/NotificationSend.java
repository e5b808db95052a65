/*
 * Persistable model that carries a notification's subject, content, recipient list and a flag for
 * skipping mail.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.model.Model;

import java.util.ArrayList;
import java.util.List;

public class NotificationSend extends Model {
	
	private static final long serialVersionUID = 6299980375237356106L;
	
	private String subject;
	private String content;
	
	private boolean skipMail;
	
	/**
	 * Public and created empty in the constructor, so callers can add recipients straight away,
	 * and getUsers returns null only if the field is reassigned.
	 */
	public List<User> users;
	
	public NotificationSend() {
		this.users = new ArrayList<User>();
	}

	public String getSubject() {
		return this.subject;
	}

	public final void setSubject(final String subject) {
		this.subject = subject;
	}
	
	public String getContent() {
		return this.content;
	}
	
	/**
	 * Returns the same stored string as getContent, with no conversion.
	 */
	public String getContentHtml() {
		return this.content;
	}
	
	public final void setContent(final String content) {
		this.content = content;
	}
	
	public boolean isSkipMail() {
		return this.skipMail;
	}
	
	/**
	 * Sets whether mail delivery is skipped for this notification.
	 */
	public final void setSkipMail(final boolean skipMail) {
		this.skipMail = skipMail;
	}
	
	public List<User> getUsers() {
		return this.users;
	}
	
}
