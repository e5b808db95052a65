/*
 * Model action that dispatches a NOTICE_CREATE event for the model it is given; Notice binds it
 * through its insert annotation.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

public class NoticeAfterCreate implements ModelAction {

	@Override
	public final <M extends Model> void apply(M model) {
		EventRegistry.dispatch(model, EventType.NOTICE_CREATE);
	}
}
