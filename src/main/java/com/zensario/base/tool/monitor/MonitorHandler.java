/*
 * No-op base for handler states; toJson returns Monitoring's empty-day structure unless a subclass
 * overrides it.
 */
package com.zensario.base.tool.monitor;

import com.zensario.json.JsonValue;

abstract class MonitorHandler {
	void increment(MonitorType type) {
	}

	void decrement(MonitorType type) {
	}

	void setValue(MonitorType type, int value) {
	}

	void collect() {
	}

	void save(int onDaysAgo) {
	}

	JsonValue toJson() {
		return Monitoring.toJson();
	}
}
