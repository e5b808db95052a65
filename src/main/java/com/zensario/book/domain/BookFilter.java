/*
 * Selects books by a text query, by document type or watch status, and by project, in two forms.
 * toCondition builds a database condition, and matches tests a book already loaded in memory. The
 * JSON constructor reads query and type from a nested "query" object and projectId from the top
 * level. A type of "watched" selects watched books instead of a document type. The two forms do
 * not agree in every case: the watched-only rule exists only in toCondition, and matches uses the
 * case-sensitive String.contains.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.User;
import com.zensario.base.domain.WatchType;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ConditionGroup;

import org.apache.commons.lang3.StringUtils;

public class BookFilter {
	private String query;

	private DocumentType[] documentTypes;

	private boolean watchedOnly;

	private String projectId;

	public BookFilter(JsonObject params) {
		JsonObject queryObj = params.getObject("query");
		if (queryObj != null) {
			query = queryObj.getString("query");
			String docType = queryObj.getString("type");
			if (StringUtils.isNotBlank(docType)) {
				if (docType.equals("watched")) {
					watchedOnly = true;
				} else {
					documentTypes = new DocumentType[1];
					// DocumentType.valueOf throws IllegalArgumentException for a type name that is
					// not an enum constant.
					documentTypes[0] = DocumentType.valueOf(docType);
				}
			}
		}
		String projectId = params.getString("projectId");
		if (StringUtils.isNotBlank(projectId)) {
			this.projectId = projectId;
		}
	}

	/**
	 * Passing no types gives an empty array. That array adds no type clause in toCondition and
	 * matches no book in matches.
	 */
	public BookFilter(DocumentType... documentTypes) {
		this.documentTypes = documentTypes;
	}

	public Condition toCondition(User user) {
		ConditionGroup condition = new ConditionGroup();
		if (StringUtils.isNotBlank(query)) {
			// The query is satisfied if any of the four text columns matches it.
			condition.addCondition(ConditionClauseType.OR, c -> {
				c.addLike("R_TITLE", query);
				c.addLike("R_SUBTITLE", query);
				c.addLike("R_EDITION", query);
				c.addLike("R_AUTHOR", query);
			});
		}
		if (watchedOnly) {
			// Watched books are those whose id is the subject of a book watch created by this
			// user, so user must not be null here.
			condition.addCondition(c ->
					c.addInSubquery("R_ID", "R_SUBJECT", "R_WATCH", cc -> {
						cc.addEqual("R_TYPE", WatchType.BOOK);
						cc.addEqual("R_CREATOR", user.getUserid());
					}));
		} else if (documentTypes != null) {
			if (documentTypes.length == 1) {
				condition.addCondition(c -> c.addEqual("R_TYPE", documentTypes[0]));
			} else if (documentTypes.length > 1) {
				condition.addCondition(c -> c.addInValues("R_TYPE", documentTypes));
			}
		}
		if (projectId != null) {
			condition.addCondition(c -> c.addEqual("R_PROJECT_ID", projectId));
		}
		return condition.toCondition();
	}

	/**
	 * Unlike toCondition, this checks an empty but non-null query too; it then only needs one
	 * non-null text field.
	 */
	public boolean matches(Book book) {
		if (query != null) {
			boolean matches = false;
			String title = book.getTitle();
			if (title != null && title.contains(query)) {
				matches = true;
			} else {
				String subtitle = book.getSubtitle();
				if (subtitle != null && subtitle.contains(query)) {
					matches = true;
				} else {
					String edition = book.getEdition();
					if (edition != null && edition.contains(query)) {
						matches = true;
					} else {
						String author = book.getAuthor();
						if (author != null && author.contains(query)) {
							matches = true;
						}
					}
				}
			}
			if (!matches) {
				return false;
			}
		}
		if (projectId != null) {
			if (!projectId.equals(book.getStringAttribute("R_PROJECT_ID"))) {
				return false;
			}
		}
		// A filter without types accepts the book. This includes watched-only filters, whose types
		// stay null.
		if (documentTypes == null) {
			return true;
		}
		// An empty type array reaches the final false, so it rejects every book.
		if (documentTypes.length > 0) {
			DocumentType type = book.getType();
			for (DocumentType dt : documentTypes) {
				if (type == dt) {
					return true;
				}
			}
		}
		return false;
	}
}
