/*
 * Builds the JSON summary of one book for the client: id, type, formatted title and subtitle,
 * optional sharing and comment flags, a link path, and the current request user's simple JSON with
 * an editable flag. The path comes from the book's primary publishing if there is one, otherwise
 * from a route chosen by document type.
 */
package com.zensario.book.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

public final class BookSummary {

	private final Book book;

	public BookSummary(BookHolder holder) {
		this(holder.getBook());
	}

	public BookSummary(Book book) {
		this.book = book;
	}

	public final JsonObject toJson() {
		JsonObject summary = new JsonObject();

		DocumentType documentType = book.getType();

		summary.putString("id", book.getId());
		summary.putEnum("type", documentType);
		summary.putString("title", book.formatTitle(new TextMode[] { TextMode.PLAIN_TITLE, TextMode.HTML_MD }));
		summary.putString("subtitle", book.formatSubtitle(TextMode.REMOVE_MD));

		if (book.isVideo()) {
			summary.putString("subject", book.getSubject());
		}

		// Sharing defaults to on when the config key is absent. The key is written only when true,
		// so clients must treat a missing "sharing" as false; the same holds for "comment".
		if (book.getConfigBoolean("support_sharing", true)) {
			summary.putBoolean("sharing", true);
		}

		if (book.isSupportComment()) {
			summary.putBoolean("comment", true);
		}

		// Path precedence: the primary publishing link wins. Otherwise blogs and videos get
		// fallback routes, and any other type gets no "path" key at all.
		Publishing publishing = PublishingLookup.findPrimaryByBookId(book.getId());
		if (publishing != null) {
			summary.putString("path", "/" + publishing.getLink());
		} else {
			if (documentType == DocumentType.BLOG) {
				summary.putString("path", "/r/blog/" + book.getId());
			} else if (documentType == DocumentType.VIDEO) {
				summary.putString("path", "/r/video/" + book.getId());
			}
		}

		// The user comes from the request context, not from the book. "editable" therefore says
		// whether the current viewer can edit the book.
		User user = RequestContext.getUser();
		if (user != null) {
			JsonObject author = user.toJson(JsonMode.SIMPLE);
			author.putBoolean("editable", book.canEdit(user));

			summary.putValue("user", author);
		}

		return summary;
	}
}
