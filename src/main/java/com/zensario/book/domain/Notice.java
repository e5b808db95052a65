/*
 * Persisted notice with a description and a subject attribute holding a book id, which is used for
 * visibility checks. Lifecycle annotations bind model events to handler classes that dispatch
 * notice events.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.book.BookUtils;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.annotation.OnInsert;
import com.zensario.model.annotation.OnSave;
import com.zensario.model.annotation.OnSelect;
import com.zensario.util.AppUtils;

import org.apache.commons.lang3.Strings;

@OnInsert(handler = NoticeAfterCreate.class)
@OnSelect(handler = NoticeAfterUpdate.class)
@OnSave(handler = NoticeBeforeDelete.class)
public class Notice extends Model {

	private static final long serialVersionUID = -7828537689374991373L;

	private String description;

	public String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the stored description as is, with no conversion.
	 */
	public String getDescriptionHtml() {
		return description;
	}

	public String getInitialDescriptionHtml() {
		return (String) getInitialData("R_DESCRIPTION");
	}

	public String getSubject() {
		return getStringAttribute("R_SUBJECT");
	}

	/**
	 * Visibility follows the access rules of the subject book.
	 */
	public final boolean isVisibleTo(User user) {
		Book book = BookUtils.findBookById(getSubject());
		return book.canAccess(user);
	}

	public boolean isChanged() {
		// Case-sensitive, null-safe comparison of the current description with the value captured
		// at load; returns true when they differ.
		if (!Strings.CS.equals(description, (String) getInitialData("DESCRIPTION"))) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject notice = new JsonObject();
		notice.putString("id", getId());
		// Author and time describe the last update, not the creation.
		notice.putString("author", Users.getDisplayName(getUpdater()));
		notice.putString("time", AppUtils.formatDateTime(getUpdateTimeInMillis()));

		notice.putString("description", description);

		return notice;
	}

}
