/*
 * Enumerates fixed look-back periods, each holding a length in milliseconds and a translation key,
 * for picking a moment in the past relative to now. getTime subtracts the period from the current
 * timestamp, and getLabel pairs the translated text with that moment formatted as date, hour and
 * minute.
 */
package com.zensario.book.diff;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public enum BookDiffInterval {

	/**
	 * TimeUnit.convert turns one hour into 3,600,000 ms; thirty days becomes 2,592,000,000 ms,
	 * which fits easily in a long.
	 */
	ONE_HOURS(TimeUnit.MILLISECONDS.convert(1L, TimeUnit.HOURS), "label.time_one_hour_ago"),
	FIVE_HOURS(TimeUnit.MILLISECONDS.convert(5L, TimeUnit.HOURS), "label.time_five_hour_ago"),
	EIGHT_HOURS(TimeUnit.MILLISECONDS.convert(8L, TimeUnit.HOURS), "label.time_eight_hour_ago"),
	ONE_DAYS(TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS), "label.time_one_day_ago"),
	THREE_DAYS(TimeUnit.MILLISECONDS.convert(3L, TimeUnit.DAYS), "label.time_three_day_ago"),
	SEVEN_DAYS(TimeUnit.MILLISECONDS.convert(7L, TimeUnit.DAYS), "label.time_seven_day_ago"),
	FOURTEEN_DAYS(TimeUnit.MILLISECONDS.convert(14L, TimeUnit.DAYS), "label.time_fourteen_day_ago"),
	THIRTY_DAYS(TimeUnit.MILLISECONDS.convert(30L, TimeUnit.DAYS), "label.time_thirty_day_ago");

	private final long durationMillis;
	private final String labelKey;
	private static final SimpleDateFormat dateFormat = AppUtils.getDateHourMinuteFormat();

	BookDiffInterval(final long durationMillis, final String labelKey) {
		this.durationMillis = durationMillis;
		this.labelKey = labelKey;
	}

	public final long getTime() {
		// Recomputed on every call, so the result moves with the clock; at 12:00, ONE_HOURS yields
		// the epoch milliseconds of 11:00 the same day.
		return AppUtils.currentTimestamp().getTime() - this.durationMillis;
	}

	public final String getLabel() {
		StringBuilder sb = new StringBuilder();
		sb.append(I18n.translate(this.labelKey));
		sb.append(" ");
		sb.append("[");
		// Calls getTime again, so the bracketed moment reflects the time of this call; the label
		// reads as translated text, a space, then the moment in brackets.
		sb.append(dateFormat.format(new Date(getTime())));
		sb.append("]");
		return sb.toString();
	}

}
