/*
 * Enumerates task kinds and maps each one to i18n keys. Names come from label plus the lowercased
 * constant. For the author and event keys, POST and TASK have their own texts, while QA, TICKET
 * and MAIL share the question texts.
 */
package com.zensario.task.domain;

import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

public enum TaskType {

	QA,

	TICKET,

	POST,

	TASK,

	MAIL,

	;

	public final String getName() {
		// For example, TICKET looks up label.ticket.
		return I18n.translate("label." + this.toString().toLowerCase());
	}

	public final boolean watchRequired() {
		return this == QA || this == TASK;
	}

	public final String getAuthorKey() {
		if (this == POST) {
			return "label.post_by_at_time";
		}

		if (this == TASK) {
			return "label.task_by_at_time";
		}

		return "label.question_by_at_time";
	}

	public final String getCreateEventKey() {
		if (this == POST) {
			return "label.event_for_create_post";
		}

		if (this == TASK) {
			return "label.event_for_create_task";
		}

		return "label.event_for_create_question";
	}

	public final String getUpdateEventKey() {
		if (this == POST) {
			return "label.event_for_update_post";
		}

		if (this == TASK) {
			return "label.event_for_update_task";
		}

		return "label.event_for_update_question";
	}

	public final String getDeleteEventKey() {
		if (this == POST) {
			return "label.event_for_delete_post";
		}

		if (this == TASK) {
			return "label.event_for_delete_task";
		}

		return "label.event_for_delete_question";
	}

	/**
	 * Returns null for any event type other than the four task events. TASK_ASSIGNEE_CHANGE reuses
	 * the update key, so for MAIL it yields label.event_for_update_question.
	 */
	public final String getI18nLabel(EventType eventType) {
		String i18nLabel = null;

		if (eventType == EventType.TASK_CREATE) {
			i18nLabel = getCreateEventKey();
		} else if (eventType == EventType.TASK_UPDATE) {
			i18nLabel = getUpdateEventKey();
		} else if (eventType == EventType.TASK_ASSIGNEE_CHANGE) {
			i18nLabel = getUpdateEventKey();
		} else if (eventType == EventType.TASK_DELETE) {
			i18nLabel = getDeleteEventKey();
		}

		return i18nLabel;
	}

	public final JsonObject toJson() {
		// QA, for example, gives id QA and the translated text of label.qa.
		return new JsonObject("id", this.toString(), "name", getName());
	}

}
