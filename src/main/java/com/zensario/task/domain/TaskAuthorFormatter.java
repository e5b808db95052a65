/*
 * Builds a task's localized author line by filling its type's author message key with the
 * formatted creation time and the creator's display name.
 */
package com.zensario.task.domain;

import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.util.AppUtils;

public final class TaskAuthorFormatter {

	public static String formatAuthor(Task task) {
		return I18n.translateWithArgs(
				task.getType().getAuthorKey(),
				AppUtils.formatDateTime(task.getCreateTimeInMillis()),
				Users.getDisplayName(task.getCreator())
		);
	}

}
