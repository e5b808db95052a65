/*
 * Monitor variant whose only series is INTERVAL_5MIN; each collect appends the last value passed
 * to setInterval, which starts at zero.
 */
package com.zensario.base.tool.monitor;

import com.zensario.json.JsonObject;

class IntervalMonitor extends Monitor {
	private int interval;

	IntervalMonitor(int collectedCount, JsonObject json) {
		super(collectedCount, json);
	}

	final void setInterval(int interval) {
		this.interval = interval;
	}

	@Override
	void collect() {
		getValue(ValueType.INTERVAL_5MIN).add(interval);
	}

	@Override
	void reset() {
		clearValues();
		putValue(ValueType.INTERVAL_5MIN);
	}
}
