/*
 * Kinds of scheduler a task reports in its JSON, such as FIXTIME from FixtimeSchedulerInstance.
 */
package com.zensario.base.tool.scheduler;

public enum SchedulerType
{
	INTERVAL,
	FIXTIME
}
