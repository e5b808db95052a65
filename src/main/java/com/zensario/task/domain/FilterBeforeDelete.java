/*
 * Model action attached to Filter through @OnSave that revokes the access-control entries whose
 * subject is the filter.
 */
package com.zensario.task.domain;

import com.zensario.model.AccessControlHelper;
import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

public class FilterBeforeDelete implements ModelAction {

	@Override
	public final <M extends Model> void apply(M model) {
		Filter filter = (Filter) model;
		AccessControlHelper.revokeBySubject(filter);
	}

}
