/*
 * Model hook that dispatches the BOOK_COMMENT_DELETE event for the model it receives; Comment
 * attaches it through its @OnSave annotation.
 */
package com.zensario.comment.domain;

import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

public class CommentBeforeDelete implements ModelAction {

    @Override
    public final <M extends Model> void apply(M model) {
        EventRegistry.dispatch(model, EventType.BOOK_COMMENT_DELETE);
    }
}
