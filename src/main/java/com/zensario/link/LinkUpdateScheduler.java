/*
 * Scheduled task that runs a full LinkManager refresh, skipping the run if a previous run on this
 * instance is still in progress.
 */
package com.zensario.link;

import com.zensario.base.tool.scheduler.SafeTask;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * 链接扫描调度 扫描书籍 提取链接写入数据库
 *
 */
public class LinkUpdateScheduler extends SafeTask {
    
    private static final Logger logger = Logger.getLogger(LinkUpdateScheduler.class.getName());
    
    /**
     * 防止并发执行
     */
    private final AtomicBoolean running = new AtomicBoolean();
    
    @Override
    protected final void execute() {
        // Only the caller that flips the flag from false to true proceeds. The finally block
        // clears the flag even when refresh throws.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        try {
            logger.fine("link_update_scheduler_started");
            LinkManager.getInstance().refresh();
            logger.fine("link_update_scheduler_ended");
        } finally {
            running.set(false);
        }
    }
}
