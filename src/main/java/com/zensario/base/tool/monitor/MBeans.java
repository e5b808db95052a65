/*
 * Returns MBean servers: the JVM platform server for the domain "platform", otherwise the first
 * server registered with MBeanServerFactory or a newly created one, each cached in a static field.
 */
package com.zensario.base.tool.monitor;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public final class MBeans {
	private static MBeanServer platformServer;
	private static MBeanServer server;

	private MBeans() {
	}

	public static List<ObjectName> sortedNames(MBeanServer server) {
		// Passing null for both name pattern and query matches every registered MBean.
		List<ObjectName> names = new ArrayList<>(server.queryNames(null, null));
		names.sort(Comparator.comparing(ObjectName::toString));
		return names;
	}

	public static synchronized MBeanServer getServer(String domain) {
		if ("platform".equals(domain)) {
			if (platformServer == null) {
				platformServer = ManagementFactory.getPlatformMBeanServer();
			}

			return platformServer;
		}

		// Any domain other than "platform", null included, shares this single cached server; the
		// class lock keeps concurrent first calls from creating two.
		if (server == null) {
			if (!MBeanServerFactory.findMBeanServer(null).isEmpty()) {
				server = MBeanServerFactory.findMBeanServer(null).get(0);
			} else {
				server = MBeanServerFactory.createMBeanServer();
			}
		}

		return server;
	}
}
