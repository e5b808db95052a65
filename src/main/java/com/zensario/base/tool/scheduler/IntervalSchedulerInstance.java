package com.zensario.base.tool.scheduler;

import com.zensario.json.JsonObject;

/**
 * A scheduler that runs its task repeatedly, waiting the interval (in seconds) between the end
 * of one run and the start of the next. An interval of 0 registers the task without running it.
 */
public class IntervalSchedulerInstance extends Scheduler
{

	private long interval;

	public final long getInterval()
	{
		return interval;
	}

	public final void setInterval(long interval)
	{
		this.interval = interval;
	}

	@Override
	public final JsonObject toJson()
	{
		JsonObject json = new JsonObject();
		String key = getKey();
		json.putString("key", key);
		json.putString("name", key.substring(key.lastIndexOf(".")+1));
		json.putEnum("type", SchedulerType.INTERVAL);
		json.putLong("interval", interval);
		return json;
	}

}
