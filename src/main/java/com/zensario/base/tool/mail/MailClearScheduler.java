package com.zensario.base.tool.mail;

import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.model.ModelQueries;

import java.util.logging.Logger;

/**
 * Scheduler for clear old mails from database
 */
public class MailClearScheduler extends SafeTask {

    private static final Logger logger = Logger.getLogger(MailClearScheduler.class.getName());

    @Override
    protected final void execute() {
        logger.info("Mail clear is started");
        //
        // Delete mails not updated for 30 days.
        //
        ModelQueries.deleteOlderThan(Mail.class, "UPDATE_TIME", 30 * 24 * 60 * 60 * 1000L);
        logger.info("Mail clear is ended");
    }
}
