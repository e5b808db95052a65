/*
 * Scheduled task that, while SUPPORT_MONITORING is not false, records thread count, WorkManager
 * size, system CPU load and used heap as interval values, then triggers a collect. When the day of
 * year has changed since the last run, it saves the accumulated data as yesterday's file, which
 * also resets the monitors.
 */
package com.zensario.base.tool.monitor;

import com.sun.management.OperatingSystemMXBean;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.work.WorkManager;

import java.lang.management.ManagementFactory;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemMonitor extends SafeTask {
	private static final Logger logger = Logger.getLogger(SystemMonitor.class.getName());
	/**
	 * Day of year seen at construction or at the last day change; a differing value marks the
	 * first run of a new day.
	 */
	private int lastDay;

	public SystemMonitor() {
		super();
		this.lastDay = new GregorianCalendar().get(Calendar.DAY_OF_YEAR);
	}

	@Override
	protected final void execute() {
		if (Preference.SUPPORT_MONITORING.isFalse()) {
			return;
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("monitor_scheduler_started");
		}

		Thread[] threads;
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		// activeCount is only an estimate; enumerate returns how many threads it actually copied,
		// and that count is what gets recorded.
		threads = new Thread[group.activeCount()];
		Monitoring.setValue(MonitorType.JAVA_THREAD, group.enumerate(threads));
		Monitoring.setValue(MonitorType.WORK, WorkManager.instance.size());

		try {
			OperatingSystemMXBean osmxb = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
			// getSystemCpuLoad returns a fraction from 0.0 to 1.0, or a negative value when
			// unavailable; 0.37 is recorded as 37.
			Monitoring.setValue(MonitorType.CPU_USAGE, (int) (100.0D * osmxb.getSystemCpuLoad()));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}

		Runtime runtime = Runtime.getRuntime();
		// Used heap in whole megabytes, e.g. 300 MB total minus 120 MB free records 180.
		Monitoring.setValue(MonitorType.HEAP_MEMORY_USED, (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024L / 1024L));
		Monitoring.collect();

		int day = new GregorianCalendar().get(Calendar.DAY_OF_YEAR);

		// A year change also differs (365 or 366 back to 1), so it is detected the same way.
		if (this.lastDay != day) {
			this.lastDay = day;
			Monitoring.saveYesterday();
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("monitor_scheduler_ended");
		}
	}
}
