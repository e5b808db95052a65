/*
 * Series kinds: per-five-minute peak concurrency, event count and interval reading.
 */
package com.zensario.base.tool.monitor;

public enum ValueType {
	ACTIVE_MAX_5MIN,
	TOTAL_5MIN,
	INTERVAL_5MIN;
}
