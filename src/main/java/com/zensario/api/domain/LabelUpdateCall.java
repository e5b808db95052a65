/*
 * Updates an existing label. Validation runs as in LabelCreateCall, and all errors are collected
 * before the single exit. Name and the public flag are always overwritten. Description, color and
 * directory change only when the request carries that parameter. The result is stored through the
 * static LabelManager.saveLabel.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.color.ColorType;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;
import com.zensario.project.ProjectType;

import org.apache.commons.lang3.StringUtils;

public class LabelUpdateCall extends ApiRequestHandler {

	@Override
	public void execute() {
		checkRequired("id", true);
		checkParameter("name", true, 100);
		checkParameter("description", false, 2000);
		String color = getParameter("color");
		if (StringUtils.isNotBlank(color)) {
			try {
				ColorType.valueOf(color);
			} catch (Exception e) {
				addError(ErrorType.UNSUPPORTED_COLOR_TYPE);
			}
		}

		String directoryId = getParameter("directoryId");
		if (StringUtils.isNotBlank(directoryId)) {
			int count = ModelQueries.count(Project.class, condition -> {
				condition.addEqual("R_ID", directoryId);
				condition.addEqual("R_TYPE", ProjectType.LABEL_DIRECTORY);
			});
			if (count == 0) {
				addError(ErrorType.DIRECTORY_NOT_EXIST);
			}
		}

		if (hasErrors()) return;

		LabelManager manager = LabelManager.getInstance();
		Label label = manager.getLabel(getParameter("id"));
		if (label == null) {
			addError(ErrorType.LABEL_NOT_EXIST);
		} else {
			label.setName(getParameter("name"));
			// If isPublic is omitted, the label is made private, depending on what
			// getBooleanParameter returns for an absent parameter.
			label.setPublic(getBooleanParameter("isPublic"));
			// The hasParameter checks let a client leave a field unchanged by omitting it. Sending
			// the parameter with an empty value still overwrites the field.
			if (hasParameter("description")) {
				label.setDescription(getParameter("description"));
			}
			if (hasParameter("color")) {
				label.setColor(color);
			}
			// When directoryId is present but blank, the directory check above is skipped and the
			// blank value is written to R_DIRECTORY_ID.
			if (hasParameter("directoryId")) {
				label.setAttribute("R_DIRECTORY_ID", directoryId);
			}
			LabelManager.saveLabel(label);
		}
	}
}
