/*
 * Model hook, attached by Comment's @OnLoad annotation, that dispatches BOOK_COMMENT_CREATE for a
 * comment without an id and BOOK_COMMENT_UPDATE otherwise. It dispatches nothing when
 * isEventNeeded reports a current or initial SPAM state.
 */
package com.zensario.comment.domain;

import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

public class CommentBeforePersist implements ModelAction {

    @Override
    public final <M extends Model> void apply(M model) {
        Comment comment = (Comment) model;
        if (comment.isEventNeeded()) {
            if (comment.getId() == null) {
                EventRegistry.dispatch(comment, EventType.BOOK_COMMENT_CREATE);
            } else {
                EventRegistry.dispatch(comment, EventType.BOOK_COMMENT_UPDATE);
            }
        }
    }
}
