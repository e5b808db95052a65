/*
 * Holds a daily run time as an hour and minute, clamped to 0–23 and 0–59, which SchedulerManager
 * reads to compute the first run and a 24-hour repeat. setTime uses a stored preference over the
 * defaults passed in. setTimeAndSave writes the time back as minutes of the day. toJson reports
 * the key, a short name, the type and the time.
 */
package com.zensario.base.tool.scheduler;

import com.zensario.base.domain.PreferenceInfo;
import com.zensario.json.JsonObject;

public class FixtimeSchedulerInstance extends Scheduler
{

	private int hour;

	public final int getHour()
	{
		return hour;
	}

	private void setHour(int hour)
	{
		this.hour = Math.max(0, Math.min(23, hour));
	}

	private int minute;

	public final int getMinute()
	{
		return minute;
	}

	private void setMinute(int minute)
	{
		this.minute = Math.max(0, Math.min(59, minute));
	}

	// a stored preference (minutes of the day) takes precedence over the given defaults
	public final void setTime(int hour, int minute)
	{
		PreferenceInfo pi = loadPreference(getKey());
		if(pi.isPersistent())
		{
			long time = pi.getLong();
			// A stored value of 615 gives hour 10 and minute 15; the setters then clamp each part
			// into range.
			setHour((int) (time/60));
			setMinute((int) (time%60));
		}
		else
		{
			setHour(hour);
			setMinute(minute);
		}

	}

	public final void setTimeAndSave(int hour, int minute)
	{
		setHour(hour);
		setMinute(minute);
		// Stored as minutes of the day, so 7:30 becomes 450, the form setTime splits back with /60
		// and %60.
		savePreference(hour*60L + minute);
	}

	@Override
	public final JsonObject toJson()
	{
		JsonObject json = new JsonObject();
		String key = getKey();
		json.putString("key", key);
		// The name is the part after the last dot; a key with no dot gives index -1+1 = 0 and so
		// the whole key.
		json.putString("name", key.substring(key.lastIndexOf(".")+1));
		json.putEnum("type", SchedulerType.FIXTIME);
		json.putObject("time", obj ->
		{
			obj.putInt("hour", hour);
			obj.putInt("minute", minute);
		});
		return json;
	}

}
