/*
 * Feeds container session events to Monitoring, so the HTTP_SESSION monitor tracks active, peak
 * and newly created session counts.
 */
package com.zensario.base.tool.monitor;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class MonitorSessionListener implements HttpSessionListener {
	@Override
	public void sessionCreated(HttpSessionEvent event) {
		Monitoring.increment(MonitorType.HTTP_SESSION);
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent sessionEvent) {
		Monitoring.decrement(MonitorType.HTTP_SESSION);
	}
}
