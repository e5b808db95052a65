/*
 * Holds a task filter as a JSON tree. The root group has an op and a rules array of type and id
 * entries, and GROUP entries are nested groups with their own op and rules. Callers add rules to
 * the root or to a group found by id, then toCondition turns the tree into a query Condition over
 * task columns. addRuleNames separately annotates such a tree with display names.
 */
package com.zensario.task.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ConditionGroup;
import com.zensario.model.ModelQueries;

import java.util.HashSet;
import java.util.Set;

public final class TaskFilter {

	/**
	 * Never null: without a given condition it is an AND group with no rules key.
	 */
	private final JsonObject root;

	// Fills in the display name of every rule, descending into nested groups.
	public static JsonObject addRuleNames(JsonObject filter) {
		// An unknown type string makes valueOf throw, as does an unknown TASK_TYPE id. A channel,
		// category or user that is not found just leaves its rule unnamed.
		if (filter != null && filter.hasKey("rules")) {
			filter.forEachObject("rules", rule -> {
				FilterConditionType type = FilterConditionType.valueOf(rule.getString("type"));

				switch (type) {
					case CHANNEL:
						Channel channel;

						if ((channel = Channel.findById(rule.getString("id"))) != null) {
							rule.putString("name", channel.getName());
						}

						break;

					case TASK_TYPE:
						rule.putString("name", TaskType.valueOf(rule.getString("id")).getName());
						break;

					case CATEGORY:
						Category category;

						if ((category = Category.findById(rule.getString("id"))) != null) {
							rule.putString("name", category.getName());
						}

						break;

					case CREATOR:
					case ASSIGNEE:
						User user;

						if ((user = ModelQueries.findById(User.class, rule.getString("id"))) != null) {
							rule.putString("name", user.getName());
						}

						break;

					case GROUP:
						// Recurses into the group's own rules; the group entry itself gets no
						// name.
						addRuleNames(rule);
						break;
				}
			});
		}

		return filter;
	}

	public TaskFilter() {
		this((JsonObject) null);
	}

	public TaskFilter(Filter filter) {
		this(filter.getCondition());
	}

	private TaskFilter(JsonObject condition) {
		// This default root has no rules, so toCondition returns null for it.
		if (condition == null) {
			condition = new JsonObject(
					"op", ConditionClauseType.AND
			);
		}

		this.root = condition;
	}

	public final JsonObject getRoot() {
		return getGroup(null);
	}

	public final JsonObject getGroup(String id) {
		if (id == null) {
			return root;
		}

		return findGroup(root, id);
	}

	/**
	 * Searches depth-first, descending only into GROUP rules. The first group with the id wins,
	 * and null means no match.
	 */
	private JsonObject findGroup(JsonObject current, String id) {
		JsonArray rules;

		if ((rules = current.getArray("rules")) == null) {
			return null;
		}

		for (int i = 0; i < rules.size(); i++) {
			JsonObject rule = rules.getObjectAt(i);

			if (FilterConditionType.GROUP.toString().equals(rule.getString("type"))) {
				if (id.equals(rule.getString("id"))) {
					return rule;
				}

				JsonObject subGroup;

				if ((subGroup = findGroup(rule, id)) != null) {
					return subGroup;
				}
			}
		}

		return null;
	}

	public final void addRule(JsonObject rule) {
		addRuleToGroup(null, rule);
	}

	public final void addRuleToGroup(String groupId, JsonObject rule) {
		JsonObject group;
		JsonArray _rules;

		// An unknown groupId makes getGroup return null, so this call throws NullPointerException
		// rather than the 400 error below.
		_rules = (group = getGroup(groupId)).getOrCreateArray("rules");

		String _type = rule.getString("type");
		String _id = rule.getString("id");

		// Only type and id are copied into a new object, so any other keys of the passed rule are
		// dropped. A rule missing either is rejected with a 400.
		if (_type != null && _id != null) {
			// Skip rules that are already present in the group
			for (int i = 0; i < _rules.size(); i++) {
				JsonObject _rule = _rules.getObjectAt(i);

				if (_type.equals(_rule.getString("type")) && _id.equals(_rule.getString("id"))) {
					return;
				}
			}

			_rules.addValue(JsonConverter.buildObject(_r -> {
				_r.putString("type", _type);
				_r.putString("id", _id);

				// New groups get AND because buildCondition reads op with valueOf for every
				// non-empty group.
				if (FilterConditionType.GROUP.toString().equals(_type)) {
					_r.putEnum("op", ConditionClauseType.AND);
				}
			}));
		} else {
			throw ErrorType.ERROR_400.newException();
		}
	}

	public final Condition toCondition() {
		return buildCondition(root);
	}

	private Condition buildCondition(JsonObject visitor) {
		JsonArray rules;

		// An empty group yields null, which a parent group skips and toCondition hands back to its
		// caller.
		if ((rules = visitor.getArray("rules")) == null || rules.isEmpty()) {
			return null;
		}

		ConditionClauseType op = ConditionClauseType.valueOf(visitor.getString("op"));

		Condition condition = new Condition(op);
		ConditionGroup conditions = new ConditionGroup(op);

		// Ids of one type are gathered into a set for a single addInValues call. CHANNEL rules a,
		// b and a give one R_CHANNEL_ID call with {a, b}.
		Set<String> _channels = new HashSet<>();
		Set<String> _types = new HashSet<>();
		Set<String> _creators = new HashSet<>();
		Set<String> _assignees = new HashSet<>();

		rules.forEachObject(rule -> {
			FilterConditionType type = FilterConditionType.valueOf(rule.getString("type"));
			String id = rule.getString("id");

			switch (type) {
				case CHANNEL:
					_channels.add(id);
					break;

				case TASK_TYPE:
					_types.add(id);
					break;

				case CATEGORY:
					// Each category rule adds its own subquery: R_ID must be an R_TARGET_ID of an
					// R_CATEGORY_MAP row with that category id.
					condition.addInSubquery("R_ID", "R_TARGET_ID", "R_CATEGORY_MAP", _sub ->
							_sub.addEqual("R_CATEGORY_ID", id)
					);
					break;

				case CREATOR:
					User creator;

					if ((creator = Users.findUser(id)) != null) {
						// Creators are matched by getUserid but assignees by getId. Ids that
						// Users.findUser cannot resolve are dropped silently.
						_creators.add(creator.getUserid());
					}

					break;

				case ASSIGNEE:
					User assignee;

					if ((assignee = Users.findUser(id)) != null) {
						_assignees.add(assignee.getId());
					}

					break;

				case GROUP:
					Condition _condition;

					if ((_condition = buildCondition(rule)) != null) {
						conditions.add(_condition);
					}

					break;
			}
		});

		if (!_channels.isEmpty()) {
			condition.addInValues("R_CHANNEL_ID", _channels);
		}

		if (!_types.isEmpty()) {
			condition.addInValues("R_TYPE", _types);
		}

		if (!_creators.isEmpty()) {
			condition.addInValues("R_CREATOR", _creators);
		}

		if (!_assignees.isEmpty()) {
			condition.addInValues("R_ASSIGNEE", _assignees);
		}

		// Nested groups are combined with this level's own condition
		if (conditions.size() > 0) {
			// This level's own condition joins the nested ones in a group built with the same op.
			conditions.add(condition);

			return conditions.toCondition();
		}

		return condition;
	}
}
