/*
 * Holds a visit count for one hour of the day. createHourMap builds a sorted map with a zeroed
 * unit for every hour, so callers can increment any hour without null checks.
 */
package com.zensario.analytics.domain;

import com.zensario.json.JsonObject;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.IntStream;

/**
 * 시간대별 접속 건수
 */
final class HourUnit {

	/** Hour of Day == Hour 0 ~ 23 형태 */
	private int hour;
	private int count;

	static Map<Integer, HourUnit> createHourMap() {
		Map<Integer, HourUnit> map = new TreeMap<>();
		// The range excludes 24, so the keys are 0 through 23.
		IntStream.range(0, 24).forEach(x -> map.put(x, new HourUnit(x)));
		return map;
	}

	private HourUnit(int hour) {
		this.hour = hour;
	}

	final void increment() {
		count++;
	}

	final JsonObject toJson() {
		JsonObject jObj = new JsonObject();
		String fHour = Integer.toString(hour);

		jObj.putString("id", fHour);
		jObj.putString("label", fHour);
		jObj.putInt("value", count);

		return jObj;
	}
}
