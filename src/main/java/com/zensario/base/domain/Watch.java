/*
 * Records one watch as a WatchType (book or task) plus a subject string; both stay null until set.
 */
package com.zensario.base.domain;

import com.zensario.model.Model;

public class Watch extends Model {
	private static final long serialVersionUID = 3791887023827902054L;

	private WatchType type;

	private String subject;

	public WatchType getType() {
		return type;
	}

	public final void setType(WatchType type) {
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}

	public final void setSubject(String subject) {
		this.subject = subject;
	}
}
