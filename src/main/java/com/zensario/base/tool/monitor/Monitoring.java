/*
 * Static entry point that forwards every call to the current handler, a recording-free one until
 * enable installs a recording handler; disable saves today's data before switching back. It also
 * maps a date string to its JSON file under the monitor directory.
 */
package com.zensario.base.tool.monitor;

import com.zensario.base.domain.Preference;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;

import java.io.File;

public class Monitoring {
	private static MonitorHandler handler = new OffMonitorHandler();

	public static void enable() {
		handler = new OnMonitorHandler();
	}

	public static void disable() {
		handler.save(0);
		handler = new OffMonitorHandler();
	}

	public static File getFile(String date) {
		date = date.replace("-", "");
		// Dashes are removed first, so a yyyy-MM-dd date becomes yyyyMMdd.json inside the
		// directory named by its first four characters.
		return new File(Preference.MONITOR_DIR.getDirectory(date.substring(0, 4)), date + ".json");
	}

	public static void increment(MonitorType type) {
		handler.increment(type);
	}

	public static void decrement(MonitorType type) {
		handler.decrement(type);
	}

	public static void setValue(MonitorType type, int value) {
		handler.setValue(type, value);
	}

	public static void collect() {
		handler.collect();
	}

	public static void saveYesterday() {
		handler.save(1);
	}

	public static JsonValue snapshot() {
		return handler.toJson();
	}

	public static JsonObject toJson() {
		JsonObject json = new JsonObject();

		for (MonitorType type : MonitorType.values()) {
			// A fresh Monitor with no samples renders 288 zeros per series, giving the empty-day
			// shape returned while monitoring is off.
			json.putValue(type.toString(), new Monitor(0, null).toJson());
		}

		return json;
	}

	public static void saveToday() {
		handler.save(0);
	}
}
