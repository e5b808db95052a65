/*
 * Deletes the label whose id is given in the required id parameter, or reports LABEL_NOT_EXIST.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;

public class LabelRemoveCall extends ApiRequestHandler {

	@Override
	public void execute() {
		checkRequired("id", true);
		if (hasErrors()) return;

		LabelManager manager = LabelManager.getInstance();
		Label label = manager.getLabel(getParameter("id"));
		if (label == null) {
			addError(ErrorType.LABEL_NOT_EXIST);
		} else {
			manager.deleteLabel(label);
		}
	}
}
