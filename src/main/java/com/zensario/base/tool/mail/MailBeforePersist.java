package com.zensario.base.tool.mail;

import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

/**
 * Strips deleted blocks from a mail's message before it is persisted.
 */
public class MailBeforePersist implements ModelAction {

    /**
     * The cast assumes this action is registered only on Mail, as the annotation on Mail does.
     */
    @Override
    public final <M extends Model> void apply(M model) {
        Mail mail = (Mail) model;

        //
        // Remove deleted blocks
        //

        mail.removeDeletedBlocks();
    }

}
