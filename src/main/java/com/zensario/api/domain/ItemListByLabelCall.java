/*
 * Returns the item tree for a label after checking that the label exists in LabelManager.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.book.html.BookTree;

public class ItemListByLabelCall extends ApiRequestHandler {

	@Override
	public void execute() {
		checkRequired("labelId", true);
		if (hasErrors()) return;

		String labelId = getParameter("labelId");

		LabelManager manager = LabelManager.getInstance();
		Label label = manager.getLabel(labelId);
		if (label == null) {
			addError(ErrorType.LABEL_NOT_EXIST);
		} else {
			// The tree is built from the label id string, while the Label object is only used to
			// confirm that the label exists.
			BookTree tree = new BookTree(labelId);
			putValue("items", tree.buildTree());
		}
	}
}
