/*
 * Monitored resources; isInterval marks those recorded as setValue readings rather than begin/end
 * counts.
 */
package com.zensario.base.tool.monitor;

public enum MonitorType {
	HTTP_REQUEST,
	HTTP_SESSION,
	SQL_CONNECTION,
	JAVA_THREAD,
	WORK,
	HEAP_MEMORY_USED,
	CPU_USAGE;

	public final boolean isInterval() {
		return this == JAVA_THREAD
				|| this == WORK
				|| this == HEAP_MEMORY_USED
				|| this == CPU_USAGE;
	}
}
