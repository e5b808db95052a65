/*
 * Model action that dispatches the book-feedback-create event through the event registry for
 * whatever model it is applied to.
 */
package com.zensario.book.feedback;

import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

public class FeedBackBeforePersist implements ModelAction {

	@Override
	public final <M extends Model> void apply(final M model) {
		EventRegistry.dispatch(model, EventType.BOOK_FEEDBACK_CREATE);
	}

}
