/*
 * Holds one revision's timestamp, author, comment and link triple. The link's id, previous id and
 * next id are exposed as the first, second and third values.
 */
package com.zensario.model;

import java.sql.Timestamp;

public final class Revision {

	private Timestamp timestamp;
	private String author;
	private final Link link = new Link();
	private String comment;

	public final String getAuthor() {
		return author;
	}

	public final void setAuthor(String pAuthor) {
		author = pAuthor;
	}

	public final void setLinkFirst(String id) {
		link.setId(id);
	}

	public final void setTimestamp(Timestamp pTimestamp) {
		timestamp = pTimestamp;
	}

	public final void setLinkSecond(String prevId) {
		link.setPrevId(prevId);
	}

	public final void setLinkThird(String nextId) {
		link.setNextId(nextId);
	}

	public final void setComment(String pComment) {
		comment = pComment;
	}

	/**
	 * Throws NullPointerException if setTimestamp has not been given a non-null value.
	 */
	public final long getTimeMillis() {
		return timestamp.getTime();
	}

	public final String getLinkFirst() {
		return link.getId();
	}

	public final String getLinkSecond() {
		return link.getPrevId();
	}

	public final String getLinkThird() {
		return link.getNextId();
	}

	public final String getComment() {
		return comment;
	}
}
