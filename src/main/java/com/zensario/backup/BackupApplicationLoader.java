/*
 * Registers the module under the name "backup" and supplies its three scheduled tasks: an interval
 * task for table backups, an interval task for upload backups, and a fixed-time task for the daily
 * table backup.
 */
package com.zensario.backup;

import com.zensario.base.ApplicationModule;
import com.zensario.base.tool.scheduler.FixtimeSchedulerInstance;
import com.zensario.base.tool.scheduler.IntervalSchedulerInstance;
import com.zensario.base.tool.scheduler.Scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Backup application loader
 */
public class BackupApplicationLoader extends ApplicationModule {

    public BackupApplicationLoader() {
        super("backup");
    }

    @Override
    public final List<Scheduler> getSchedulers() {
        List<Scheduler> list = new ArrayList<>();
        IntervalSchedulerInstance schedulerInstance = new IntervalSchedulerInstance();
        schedulerInstance.setTask(new TableBackupScheduler());
        // 15 * 60 = 900 is passed as the table interval, while the upload task below gets 10 * 60
        // = 600, so uploads are given the shorter interval.
        schedulerInstance.setInterval(15 * 60);
        list.add(schedulerInstance);

        schedulerInstance = new IntervalSchedulerInstance();
        schedulerInstance.setTask(new UploadBackupScheduler());
        schedulerInstance.setInterval(10 * 60);
        list.add(schedulerInstance);
        FixtimeSchedulerInstance fixtimeScheduler = new FixtimeSchedulerInstance();
        fixtimeScheduler.setTask(new DailyTableBackupScheduler());
        // The daily table backup is tied to the fixed time given as (1, 30) rather than to an
        // interval.
        fixtimeScheduler.setTime(1, 30);
        list.add(fixtimeScheduler);
        return list;
    }

}
