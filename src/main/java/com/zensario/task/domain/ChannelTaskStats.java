/*
 * Counts a channel's tasks created within one calendar year, per month and per category, and
 * renders both counts as JSON. The constructor fixes the date range and seeds the month counts.
 * toJson queries the channel's tasks and collects their ids, counts the CategoryMap rows that
 * target those ids, then loads the matching categories in name order.
 */
package com.zensario.task.domain;

import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.util.MfDate;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Statistics of the tasks for a channel.
 */
public final class ChannelTaskStats {

	private final Channel channel;

	private final MfDate start;

	private final MfDate end;

	private final Map<Integer, Integer> countsByMonth = new HashMap<>();

	public ChannelTaskStats(final Channel channel, final int year) {
		this.channel = channel;

		// The year is joined with month-day digits, so the range runs from the first to the last
		// day of that year.
		this.start = new MfDate(year + "0101");
		this.end = new MfDate(year + "1231");

		// Seeding keys 1 to 12 keeps months without tasks in the output with value 0, and lets the
		// increment below unbox without a null check.
		for (int i = 0; i < 12; i++) {
			countsByMonth.put(i + 1, 0);
		}
	}

	public final JsonObject toJson() {
		final JsonObject json = new JsonObject();
		final Set<String> taskIds = new HashSet<>();

		ModelQueries.forEach(Task.class, //
				c -> {
					c.addEqual("R_CHANNEL_ID", channel.getId());
					c.addDateBetween("R_CREATE_TIME", start, end);
				}, //
				task -> {
					// Calendar.MONTH is zero-based, so January (0) becomes key 1.
					int month = task.getCreateTimeInCalendar().get(Calendar.MONTH) + 1;
					countsByMonth.put(month, countsByMonth.get(month) + 1);
					taskIds.add(task.getId());
				});

		json.putArray("countsByMonth", array -> {
			countsByMonth.forEach((month, count) -> {
				array.addObject(e -> {
					e.putInt("id", month);
					e.putInt("value", count);
					// For example, month 3 gives id 3, the count as value, and label 3M.
					e.putString("label", month + "M");
				});
			});
		});

		// When no task matched, the countsByCategory key is left out of the JSON entirely.
		if (!taskIds.isEmpty()) {
			final Map<String, Integer> countsByCategory = new HashMap<>();

			ModelQueries.forEach(CategoryMap.class, c -> c.addInValues("R_TARGET_ID", taskIds), map -> {
				String categoryId = map.getStringAttribute("R_CATEGORY_ID");

				if (countsByCategory.containsKey(categoryId)) {
					countsByCategory.put(categoryId, countsByCategory.get(categoryId) + 1);
				} else {
					countsByCategory.put(categoryId, 1);
				}
			});

			json.putArray("countsByCategory", array -> {
				if (!countsByCategory.isEmpty()) {
					// A category id that has mappings but no Category row adds no entry to the
					// array.
					ModelQueries.forEach(Category.class, c -> c.addInValues("R_ID", countsByCategory.keySet()), //
							OrderBy.asc("R_NAME"), //
							category -> {
								String categoryId = category.getId();

								array.addObject(e -> {
									e.putString("id", categoryId);
									e.putInt("value", countsByCategory.get(categoryId));
									e.putString("name", category.getName());
								});
							});
				}
			});
		}

		return json;
	}

}
