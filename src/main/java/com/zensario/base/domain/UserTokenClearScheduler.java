/*
 * A scheduled task that deletes user tokens older than the retention period and, if the preference
 * allows, clears caches here and on other nodes. It then checks the usage of the database and
 * backup directories against one threshold and dispatches an event for each directory that reaches
 * it.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.system.domain.DirectoryUsage;

import java.util.logging.Logger;

public class UserTokenClearScheduler extends SafeTask {
    private static final Logger logger = Logger.getLogger(UserTokenClearScheduler.class.getName());

    @Override
    protected final void execute() {
        logger.info("UserToken clear is started");
        // Converts days to milliseconds; 30 days gives 2,592,000,000 ms. The 24L keeps the product
        // in long arithmetic, since int would overflow past 24 days.
        long period = 24L * 60 * 60 * 1000 * Preference.USER_TOKEN_RETENTION_PERIOD.getInt();
        ModelQueries.deleteOlderThan(UserToken.class, "UPDATE_TIME", period);
        logger.info("UserToken clear is ended");

        if (Preference.SUPPORT_CACHE_CLEAR.isTrue()) {
            logger.info("Cache clear is started");
            ResponseCache.clear();
            ClusterBroadcaster.INSTANCE.broadcast(EventType.CACHE_CLEAR);
            NavigatorCache.INSTANCE.clear();
            ClusterBroadcaster.INSTANCE.broadcast(EventType.CACHE_OBJECT_CLEAR);
            logger.info("Cache clear is ended");
        }

        DirectoryUsage filestore = new DirectoryUsage(Preference.DB_DIR.getDirectory());
        int threshold = Preference.FILESTORE_USAGE_THRESHOLD.getInt();
        if (threshold <= filestore.getUsage()) {
            EventRegistry.dispatch(filestore, EventType.FILESTORE_USAGE_THRESHOLD_EXCEEDED);
        }
        DirectoryUsage backup = new DirectoryUsage(Preference.BACKUP_DIR.getDirectory());
        // The backup directory is checked only when it is on a different file store, so one full
        // disk raises a single event.
        if (!backup.isSameFileStore(filestore) && threshold <= backup.getUsage()) {
            EventRegistry.dispatch(backup, EventType.FILESTORE_USAGE_THRESHOLD_EXCEEDED);
        }
    }

}
