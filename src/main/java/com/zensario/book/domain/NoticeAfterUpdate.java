/*
 * Model action that dispatches NOTICE_UPDATE only when the notice reports a changed description;
 * the cast requires the model to be a Notice.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

public class NoticeAfterUpdate implements ModelAction {

	@Override
	public final <M extends Model> void apply(M model) {
		if (((Notice) model).isChanged()) {
			EventRegistry.dispatch(model, EventType.NOTICE_UPDATE);
		}
	}
}
