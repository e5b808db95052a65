/*
 * Lists the labels visible to a user, optionally within one directory. The user is resolved first,
 * then the optional directory, and both lookups can add errors. The directory must also be
 * accessible to that user. Only then does LabelManager supply the labels, which are returned as
 * SIMPLE JSON.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LabelListByUserCall extends ApiRequestHandler {

	@Override
	public void execute() {
		checkRequired("userId", true);
		if (hasErrors()) return;

		User user = Users.findByUserid(getParameter("userId"));
		if (user == null) {
			addError(ErrorType.USER_NOT_EXIST);
		} else {
			// A blank directoryId leaves directory null, which is passed to listLabels unchanged.
			String directoryId = getParameter("directoryId");
			Project directory;
			if (StringUtils.isBlank(directoryId)) {
				directory = null;
			} else {
				// Unlike LabelCreateCall, this lookup does not check the project type.
				directory = ModelQueries.findById(Project.class, directoryId);
				if (directory == null) {
					addError(ErrorType.DIRECTORY_NOT_EXIST);
				}
			}

			// Stops here if the directory id was given but not found, before the access check
			// would run on a null directory.
			if (hasErrors()) return;

			// The access check applies only when a directory was given.
			if (directory != null && !directory.hasAccess(user)) {
				addError(ErrorType.DIRECTORY_NOT_ACCESSIBLE);
			} else {
				JsonArray labels = new JsonArray();
				LabelManager manager = LabelManager.getInstance();
				List<Label> list = manager.listLabels(user, directory);
				list.forEach(value -> labels.addValue(value.toJson(JsonMode.SIMPLE)));
				putValue("labels", labels);
			}
		}
	}
}
