/*
 * Singleton that runs scheduler tasks on one shared ScheduledThreadPoolExecutor and keeps them in
 * a map by key. Fixed-time tasks start at their next hour:minute and repeat every 24 hours, while
 * interval tasks repeat with a fixed delay in seconds. Each schedule call raises the pool's core
 * size by one, and releaseThread lowers it again. shutdown blocks until the executor has
 * terminated.
 */
package com.zensario.base.tool.scheduler;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SchedulerManager
{

	public static SchedulerManager getInstance()
	{
		return INSTANCE;
	}
	private static final SchedulerManager INSTANCE = new SchedulerManager();

	private ScheduledThreadPoolExecutor executor;
	private final Map<String, Scheduler> tasks;

	private SchedulerManager()
	{
		executor = new ScheduledThreadPoolExecutor(1);
		tasks = new HashMap<>();
	}

	public final void shutdown()
	{
		executor.shutdown();

		// Waits one second at a time, so shutdown returns only once the executor has terminated;
		// an interrupt ends the wait with a RuntimeException.
		while(!executor.isTerminated())
		{
			try
			{
				executor.awaitTermination(1, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	public final void schedule(FixtimeSchedulerInstance task)
	{
		try
		{
			addThread();
			tasks.put(task.getKey(), task);
			ScheduledThreadPoolExecutor executor = this.executor;
			final Runnable runnable = task.getTask();
			int h = task.getHour();
			final int m = task.getMinute();
			final int hour = h;
			Calendar current = Calendar.getInstance();
			// first run at the given time today, or tomorrow if that time has already passed
			Calendar start = new GregorianCalendar(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DATE), hour, m);
			// Example: at 14:30 a task for 09:00 gets tomorrow 09:00, an initial delay of 18.5
			// hours; a task for 14:10 moves to tomorrow through the minute check below, and one
			// for 14:30 stays today.
			if(current.get(Calendar.HOUR_OF_DAY) - hour > 0)
			{
				start.add(Calendar.DATE, 1);
			}
			if(current.get(Calendar.HOUR_OF_DAY) - hour == 0 && current.get(Calendar.MINUTE) - m > 0)
			{
				start.add(Calendar.DATE, 1);
			}
			// For the same hour and minute the start has zero seconds while now usually does not,
			// so the delay can be slightly negative, which the executor treats as run at once.
			final long initialDelay = start.getTimeInMillis() - current.getTimeInMillis();
			// 86,400,000 ms, one day.
			final long period = 1000 * 60 * 60 * 24;
			task.setFuture(executor.scheduleAtFixedRate(runnable, initialDelay, period, TimeUnit.MILLISECONDS));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}	
	}

	public final void schedule(IntervalSchedulerInstance task)
	{
		try
		{

			addThread();
		
			long interval = task.getInterval();
			long delay = interval;
			// an interval of 0 means the task is registered but not run
			if(interval == 0L)
			{
				// Long.MAX_VALUE seconds as both delay and period keeps the task from ever firing
				// while it still receives a future.
				delay = Long.MAX_VALUE;
			}
			
			task.setFuture(executor.scheduleWithFixedDelay(task.getTask(), delay, delay, TimeUnit.SECONDS));

			tasks.put(task.getKey(), task);

			// The task goes into the map before it is stopped, so it stays listed in getTasks.
			if(interval == 0L)
			{
				task.stop();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private void addThread()
	{
		// One more core thread per scheduled task, on top of the single thread the pool starts
		// with.
		executor.setCorePoolSize(executor.getCorePoolSize()+1);
	}

	public final void releaseThread()
	{
		executor.setCorePoolSize(executor.getCorePoolSize()-1);
	}

	public final Map<String, Scheduler> getTasks()
	{
		// Returns the live HashMap, not a copy.
		return tasks;
	}
	
}
