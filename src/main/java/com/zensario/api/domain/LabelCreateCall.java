/*
 * Creates a label from request parameters. It first validates name, description, color and an
 * optional label directory. All errors are collected before the single hasErrors exit. Only then
 * does it build the Label, register it with LabelManager and return its SIMPLE JSON.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.color.ColorType;
import com.zensario.json.JsonMode;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;
import com.zensario.project.ProjectType;

import org.apache.commons.lang3.StringUtils;

public class LabelCreateCall extends ApiRequestHandler {

	@Override
	public void execute() {
		checkParameter("name", true, 100);
		checkParameter("description", false, 2000);
		// The color has to match a ColorType constant name exactly. Any exception from valueOf is
		// turned into UNSUPPORTED_COLOR_TYPE.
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
			// The directory must be an existing Project whose type is LABEL_DIRECTORY. A project
			// of any other type counts as missing.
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
		Label label = new Label();
		label.setName(getParameter("name"));
		label.setDescription(getParameter("description"));
		label.setPublic(getBooleanParameter("isPublic"));
		// A blank or missing color is passed on as it is, and getColor later falls back to BLACK
		// for it.
		label.setColor(color);
		if (StringUtils.isNotBlank(directoryId)) {
			label.setAttribute("R_DIRECTORY_ID", directoryId);
		}
		manager.addLabel(label);
		putValue("label", label.toJson(JsonMode.SIMPLE));
	}
}
