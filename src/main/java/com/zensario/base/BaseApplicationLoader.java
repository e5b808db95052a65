package com.zensario.base;

import com.zensario.app.AppPlaceholder;
import com.zensario.base.domain.LoginHistoryClearScheduler;
import com.zensario.base.domain.UserTokenClearScheduler;
import com.zensario.base.tool.backup.BackupScheduler;
import com.zensario.base.tool.event.AlarmScheduler;
import com.zensario.base.tool.event.EventClearScheduler;
import com.zensario.base.tool.event.EventCreatorScheduler;
import com.zensario.base.tool.log.LogFileCompressor;
import com.zensario.base.tool.mail.MailClearScheduler;
import com.zensario.base.tool.monitor.SystemMonitor;
import com.zensario.base.tool.scheduler.FixtimeSchedulerInstance;
import com.zensario.base.tool.scheduler.IntervalSchedulerInstance;
import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.base.tool.scheduler.Scheduler;
import com.zensario.comment.CommentRoot;
import com.zensario.crawler.CrawlerUtil;
import com.zensario.css.CssConstants;
import com.zensario.harness.AgentWorkConstants;
import com.zensario.jsunit.JsUnitModule;
import com.zensario.query.QueryUtils;
import com.zensario.signon.SignOnConstants;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.system.SystemConstants;
import com.zensario.work.WorkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The base module: users, preferences, mail, events, monitoring and the administration
 * controllers of app, base, system, sign-on and the other shared packages. It runs whatever
 * licence is installed.
 */
public class BaseApplicationLoader extends ApplicationModule {

    /**
     * "base" is the module name: AppType.BASE and base_schema.xml beside this class.
     */
    public BaseApplicationLoader() {
        super("base", 10);
    }

    /**
     * Loads the base module at install time, the same way it starts.
     */
    public final void load() {
        start();
    }

    @Override
    public final Class<?>[] getSupportedClasses() {
        return new Class<?>[] {
            getClass(),
            AppPlaceholder.class,
            SystemConstants.class,
            SignOnConstants.class,
            WorkUtils.class,
            CssConstants.class,
            CrawlerUtil.class,
            CommentRoot.class,
            QueryUtils.class,
            AgentWorkConstants.class,
            JsUnitModule.class
        };
    }

    @Override
    public final List<Scheduler> getSchedulers() {
        List<Scheduler> list = new ArrayList<>();
        // Intervals are given in seconds.
        list.add(interval(new EventCreatorScheduler(), 60L));
        // 5 * 60 = 300 seconds, that is every five minutes.
        list.add(interval(new SystemMonitor(), 5 * 60L));

        // Clean-ups and alarms touch shared data, so only one node of a cluster runs them.
        if (!ClusterBroadcaster.INSTANCE.enabled || ClusterBroadcaster.INSTANCE.mainNode) {
            list.add(interval(new AlarmScheduler(), 60L));
            // Fixed times are hour and minute of the day: the backup at 2:00, then clean-ups ten
            // minutes apart from 3:00 to 3:30.
            list.add(fixtime(new EventClearScheduler(), 3, 0));
            list.add(fixtime(new MailClearScheduler(), 3, 10));
            list.add(fixtime(new LoginHistoryClearScheduler(), 3, 20));
            list.add(fixtime(new UserTokenClearScheduler(), 3, 30));
            list.add(fixtime(new BackupScheduler(), 2, 0));
        }
        // Outside the main-node check, so every node runs it.
        list.add(fixtime(new LogFileCompressor(), 0, 10));
        return list;
    }

    /**
     * The interval is in seconds, as the callers above pass it.
     */
    private static IntervalSchedulerInstance interval(SafeTask task, long seconds) {
        IntervalSchedulerInstance scheduler = new IntervalSchedulerInstance();
        scheduler.setTask(task);
        scheduler.setInterval(seconds);
        return scheduler;
    }

    private static FixtimeSchedulerInstance fixtime(SafeTask task, int hour, int minute) {
        FixtimeSchedulerInstance scheduler = new FixtimeSchedulerInstance();
        scheduler.setTask(task);
        scheduler.setTime(hour, minute);
        return scheduler;
    }

}
