/*
 * Static task searches scoped to the channels a user owns or collaborates on, plus searches over
 * the user's favorite and watched tasks. Each search builds a Condition from optional JSON
 * criteria (a title LIKE on "query", a "channelId", and for filter search a "categoryId") and
 * passes it with the caller's order and page to ModelQueries.paginate. In the filter and milestone
 * searches an explicit channelId outside the accessible channels yields an empty page without
 * querying.
 */
package com.zensario.task.domain;

import com.zensario.base.domain.MappingType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.WatchType;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ConditionGroup;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.PageList;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class Channels {

	/**
	 * Loads every channel sorted by name and keeps those the user owns or collaborates on, running
	 * one access check per channel in memory.
	 */
	public static List<Channel> listAccessibleChannels(User user) {
		return ModelQueries.findAll(Channel.class, OrderBy.asc("R_NAME")).stream()
				.filter(c -> c.isOwnerOrCollaborator(user))
				.collect(Collectors.toList());
	}

	/**
	 * Empty criteria leave only the accessible-channel scope and the saved filter.
	 */
	public static PageList<Task> listTasksByFilter(User user, Filter filter, OrderBy order, int page) {
		JsonObject criteria = new JsonObject();
		return searchTasksByFilter(user, criteria, filter, order, page);
	}

	public static PageList<Task> searchTasksByFilter(User user, JsonObject json, Filter filter, OrderBy order, int page) {
		List<Channel> channels = listAccessibleChannels(user);
		// No accessible channels ends the search here, before any IN list over channels is built.
		if (channels.isEmpty()) {
			return new PageList<>();
		}
		ConditionGroup group = new ConditionGroup();
		String query = json.getString("query");
		if (StringUtils.isNotBlank(query)) {
			group.addCondition(c -> {
				c.addLike("R_TITLE", query);
			});
		}
		String channelId = json.getString("channelId");
		if (StringUtils.isNotBlank(channelId)) {
			if (!containsChannel(channels, channelId)) {
				return new PageList<>();
			}
			group.addCondition(c -> {
				c.addEqual("R_CHANNEL_ID", channelId);
			});
		} else {
			group.addCondition(c -> {
				c.addInValues("R_CHANNEL_ID", channels);
			});
		}
		String categoryId = json.getString("categoryId");
		// Matches tasks mapped directly to this category id; descendants are not included.
		if (StringUtils.isNotBlank(categoryId)) {
			group.addCondition(c -> {
				c.addInSubquery("R_ID", "R_TARGET_ID", "R_CATEGORY_MAP", sc -> {
					sc.addEqual("R_CATEGORY_ID", categoryId);
				});
			});
		}
		if (filter != null) {
			TaskFilter taskFilter = new TaskFilter(filter);
			Condition condition = taskFilter.toCondition();
			// A null condition from TaskFilter ends the search with an empty page whose total is
			// zero.
			if (condition == null) {
				return new PageList<>(Collections.emptyList(), 0);
			} else {
				group.add(condition);
			}
		}
		Condition condition = group.toCondition();
		return ModelQueries.paginate(Task.class, condition, order, page);
	}

	public static PageList<Task> searchTasksByMilestone(User user, JsonObject json, Milestone milestone, OrderBy order, int page) {
		Condition condition = new Condition();
		String query = json.getString("query");
		if (StringUtils.isNotBlank(query)) {
			condition.addLike("R_TITLE", query);
		}
		String channelId = json.getString("channelId");
		List<Channel> channels = listAccessibleChannels(user);
		if (StringUtils.isNotBlank(channelId)) {
			if (!containsChannel(channels, channelId)) {
				return new PageList<>();
			}
			condition.addEqual("R_CHANNEL_ID", channelId);
		} else {
			condition.addInValues("R_CHANNEL_ID", channels);
		}
		if (milestone != null) {
			// Tasks whose id is the R_FROM of a TASK_MILESTONE mapping row pointing to the
			// milestone through R_TO.
			condition.addInSubquery("R_ID", "R_FROM", "R_MAPPING", mc -> {
				mc.addEqual("R_TYPE", MappingType.TASK_MILESTONE);
				mc.addEqual("R_TO", milestone.getId());
			});
		}
		return ModelQueries.paginate(Task.class, condition, order, page);
	}

	public static PageList<Task> searchFavoriteTasks(User user, JsonObject json, OrderBy order, int page) {
		Condition condition = new Condition();
		String query = json.getString("query");
		if (StringUtils.isNotBlank(query)) {
			condition.addLike("R_TITLE", query);
		}
		String channelId = json.getString("channelId");
		if (StringUtils.isNotBlank(channelId)) {
			condition.addEqual("R_CHANNEL_ID", channelId);
		}
		// Limits results to tasks the user created a favorite entry for.
		condition.addInSubquery("R_ID", "R_SUBJECT", "R_FAVORITE", c -> {
			c.addEqual("R_CREATOR", user.getUserid());
			c.addEqual("R_TYPE", WatchType.TASK);
		});
		return ModelQueries.paginate(Task.class, condition, order, page);
	}

	public static PageList<Task> searchWatchedTasks(User user, JsonObject json, OrderBy order, int page) {
		Condition condition = new Condition();
		String query = json.getString("query");
		if (StringUtils.isNotBlank(query)) {
			condition.addLike("R_TITLE", query);
		}
		String channelId = json.getString("channelId");
		if (StringUtils.isNotBlank(channelId)) {
			condition.addEqual("R_CHANNEL_ID", channelId);
		}
		// Limits results to tasks the user created a watch entry for.
		condition.addInSubquery("R_ID", "R_SUBJECT", "R_WATCH", c -> {
			c.addEqual("R_CREATOR", user.getUserid());
			c.addEqual("R_TYPE", WatchType.TASK);
		});
		return ModelQueries.paginate(Task.class, condition, order, page);
	}

	/**
	 * Matches by id; callers pass channelId only after checking it is not blank.
	 */
	private static boolean containsChannel(List<Channel> channels, String channelId) {
		return channels.stream().anyMatch(c -> channelId.equals(c.getId()));
	}

	/**
	 * Not instantiable; all members are static.
	 */
	private Channels() {
	}

}
