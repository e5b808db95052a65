/*
 * Active handler holding one monitor per MonitorType, with interval types as IntervalMonitor. On
 * creation it reloads today's saved file, if present, so samples for slots already past today
 * survive a restart. increment, decrement and setValue feed the monitors, collect appends a
 * five-minute sample to each, and save writes the whole state to a dated file before resetting
 * every monitor.
 */
package com.zensario.base.tool.monitor;

import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonValue;
import com.zensario.util.MfDate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

class OnMonitorHandler extends MonitorHandler {
	private static final Logger logger = Logger.getLogger(OnMonitorHandler.class.getName());
	private final Map<MonitorType, Monitor> monitors = new HashMap<>();

	OnMonitorHandler() {
		JsonObject json = null;

		try {
			File file;

			// Any read or parse failure, including a top level that is not an object, leaves json
			// null so every series starts zero-padded.
			if ((file = Monitoring.getFile(MfDate.today().toCompactString())).exists()) {
				json = (JsonObject) new JsonParser(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).parseValue();
			}
		} catch (Throwable ignore) {
		}

		Calendar calendar = new GregorianCalendar();
		// Five-minute slots elapsed today, e.g. at 13:47 this is 13 * 12 + 47 / 5 = 156 + 9 = 165.
		int collectedCount = calendar.get(Calendar.HOUR_OF_DAY) * 12 + calendar.get(Calendar.MINUTE) / 5;

		for (MonitorType type : MonitorType.values()) {
			Monitor monitor;
			monitor = type.isInterval() ?
					new IntervalMonitor(collectedCount, json == null ? null : json.getObject(type.toString())) :
					new Monitor(collectedCount, json == null ? null : json.getObject(type.toString()));

			monitors.put(type, monitor);
		}
	}

	/**
	 * Errors such as a null type are logged rather than thrown, so the calling request or listener
	 * carries on.
	 */
	@Override
	final void increment(MonitorType type) {
		try {
			monitors.get(type).begin();
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	@Override
	final void decrement(MonitorType type) {
		try {
			monitors.get(type).end();
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	/**
	 * The cast requires an interval type; any other type throws ClassCastException to the caller,
	 * as nothing here catches it.
	 */
	@Override
	final void setValue(MonitorType type, int value) {
		((IntervalMonitor) monitors.get(type)).setInterval(value);
	}

	@Override
	final void collect() {
		// Each monitor keeps its own counters and series, so collecting them in parallel only
		// reads the shared map.
		monitors.values().parallelStream().forEach(Monitor::collect);
	}

	@Override
	final void save(int onDaysAgo) {
		// onDaysAgo 0 targets today's file and 1 yesterday's; an existing file is overwritten.
		File file = Monitoring.getFile(MfDate.today().minusDays(onDaysAgo).toCompactString());

		try {
			FileUtils.write(file, toJson().render(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}

		// Reset follows the write even when it failed, so the next collect starts every series at
		// index 0.
		monitors.values().parallelStream().forEach(Monitor::reset);
	}

	@Override
	final JsonValue toJson() {
		JsonObject json = new JsonObject();
		monitors.forEach((type, monitor) -> json.putValue(type.toString(), monitor.toJson()));
		return json;
	}
}
