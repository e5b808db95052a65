/*
 * Runnable base whose run calls execute and logs anything thrown instead of letting it escape.
 */
package com.zensario.base.tool.scheduler;

import com.zensario.util.AppUtils;

import java.util.logging.Logger;

public abstract class SafeTask implements Runnable
{

	private static final Logger logger = Logger.getLogger(SafeTask.class.getName());

	@Override
	public void run()
	{
		try
		{
			execute();
		}
		catch (Throwable t)
		{
			logger.severe(AppUtils.stackTraceToString(t));
		}
	}

	/**
	 * Subclasses put their work here; when a scheduled executor runs a periodic task whose run
	 * throws, it stops rescheduling it, which the catch in run prevents.
	 */
	protected abstract void execute();

}
