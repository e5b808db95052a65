package com.zensario.base.tool.scheduler;

import com.zensario.base.domain.PreferenceInfo;
import com.zensario.base.domain.PreferenceType;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

import java.util.concurrent.ScheduledFuture;

/**
 * A task registered with SchedulerManager, keyed by the canonical name of its task class.
 * Settings a scheduler keeps across restarts are stored as APPLICATION preferences named by
 * that key.
 */
public abstract class Scheduler
{

	private Runnable task;
	private ScheduledFuture<?> future;

	public final Runnable getTask()
	{
		return task;
	}

	public final void setTask(Runnable task)
	{
		this.task = task;
	}

	/**
	 * The key under which SchedulerManager keeps this scheduler, e.g.
	 * "com.zensario.link.LinkUpdateScheduler".
	 */
	public final String getKey()
	{
		return task.getClass().getCanonicalName();
	}

	final void setFuture(ScheduledFuture<?> future)
	{
		this.future = future;
	}

	/**
	 * Cancels later runs (a run in progress finishes) and gives back the thread that scheduling
	 * added. A second call does nothing.
	 */
	public final void stop()
	{
		if (future != null && !future.isCancelled())
		{
			future.cancel(false);
			SchedulerManager.getInstance().releaseThread();
		}
	}

	/** The stored preference of this key; a new, not yet saved one if there is none. */
	protected final PreferenceInfo loadPreference(String key)
	{
		Condition condition = new Condition();
		condition.addEqual("NAME", key);
		condition.addEqual("TYPE", PreferenceType.APPLICATION);
		PreferenceInfo pi = ModelQueries.findOne(PreferenceInfo.class, condition);
		if (pi == null)
		{
			pi = new PreferenceInfo(key, null);
			pi.setType(PreferenceType.APPLICATION);
		}
		return pi;
	}

	/** Stores the value under this scheduler's key (saved as the preference row changes). */
	protected final void savePreference(long value)
	{
		loadPreference(getKey()).setValue(String.valueOf(value));
	}

	public abstract JsonObject toJson();

}
