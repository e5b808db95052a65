package com.zensario.base.tool.event;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * How an alarm repeats after it fires. NONE fires once; the others move the alarm time on by
 * their period, keeping the time of day.
 */
public enum AlarmRepeatRule {
	NONE,
	DAILY,
	WEEKLY,
	MONTHLY,
	YEARLY;

	/** The next alarm time after the given one, or null when the rule does not repeat. */
	public final Timestamp getNextTime(Timestamp time) {
		if (this == NONE || time == null) {
			return null;
		}
		LocalDateTime t = time.toLocalDateTime();
		switch (this) {
			case DAILY:
				t = t.plusDays(1);
				break;
			case WEEKLY:
				t = t.plusWeeks(1);
				break;
			case MONTHLY:
				t = t.plusMonths(1);
				break;
			default:
				t = t.plusYears(1);
				break;
		}
		return Timestamp.valueOf(t);
	}

	/** One entry per rule for the alarm form: {name, label}. */
	public static JsonArray toJsons() {
		JsonArray array = new JsonArray();
		for (AlarmRepeatRule rule : values()) {
			array.addObject(object -> {
				object.putString("name", rule.name());
				object.putString("label", I18n.translate("label.repeat_" + rule.name().toLowerCase()));
			});
		}
		return array;
	}
}
