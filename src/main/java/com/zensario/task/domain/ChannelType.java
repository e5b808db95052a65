/*
 * Channel kinds; getKey lowercases the constant into the label key, e.g. QNA becomes label.qna.
 */
package com.zensario.task.domain;

import com.zensario.base.tool.i18n.I18n;

public enum ChannelType {

	WORK,
	QNA,
	FORUM,
	MAIL,
	DOCUMENT,
	FACEBOOK,
	TWITTER,
	CHAT;

	public final String getName() {
		return I18n.translate("label." + getKey());
	}

	public final String getKey() {
		return toString().toLowerCase();
	}

	public final boolean isSupportPublishing() {
		return this == QNA || this == FORUM ? true : false;
	}

	/**
	 * QNA accepts QA and TICKET tasks, FORUM accepts POST, WORK accepts TASK; every other kind
	 * accepts none.
	 */
	public final boolean support(TaskType type) {
		if (this == QNA) {
			return type == TaskType.QA || type == TaskType.TICKET;
		} else if (this == FORUM) {
			return type == TaskType.POST;
		} else if (this == WORK) {
			return type == TaskType.TASK;
		}
		return false;
	}

}
