/*
 * Collects Conditions and renders them as one SQL fragment, with each condition parenthesised and
 * joined by the group's clause type. getValues returns the parameters in the same order as the
 * fragment, so the placeholders line up with their values. A group can be folded into a single
 * Condition through toCondition, which lets groups nest inside other groups.
 */
package com.zensario.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ConditionGroup {

	private final ConditionClauseType clauseType;
	private final List<Condition>     conditions = new ArrayList<>();

	public ConditionGroup() {
		this(ConditionClauseType.AND);
	}

	public ConditionGroup(ConditionClauseType pClauseType) {
		clauseType = pClauseType;
	}

	public final int size() {
		return conditions.size();
	}

	/**
	 * Nulls are ignored, so adding an empty nested group, whose toCondition returns null, leaves
	 * this group unchanged.
	 */
	public final void add(Condition condition) {
		if (condition != null) {
			conditions.add(condition);
		}
	}

	public final void addCondition(Consumer<Condition> clauseAdder) {
		addCondition(ConditionClauseType.AND, clauseAdder);
	}

	/**
	 * The clause type passed here belongs to the new Condition itself and is separate from the
	 * type that joins this group's conditions.
	 */
	public final void addCondition(ConditionClauseType clauseType, Consumer<Condition> clauseAdder) {
		final Condition condition = new Condition(clauseType);

		clauseAdder.accept(condition);
		add(condition);
	}

	public final void addGroup(ConditionGroup pConditionGroup) {
		add(pConditionGroup.toCondition());
	}

	public final void addNestedGroup(ConditionClauseType clauseType, Consumer<ConditionGroup> groupConsumer) {
		final ConditionGroup conditionGroup = new ConditionGroup(clauseType);

		groupConsumer.accept(conditionGroup);

		addGroup(conditionGroup);
	}

	/**
	 * For example, with clause type OR and two conditions whose joinClauses give A = ? and B = ?,
	 * the result is (A = ?) OR (B = ?). An empty group gives an empty string.
	 */
	public final String toSql() {
		final StringBuilder sql = new StringBuilder();

		boolean first = true;

		for (final Condition condition : conditions) {
			if (first) {
				first = false;
			} else {
				sql.append(" ").append(clauseType).append(" ");
			}

			sql.append("(");
			sql.append(condition.joinClauses());
			sql.append(")");
		}

		return sql.toString();
	}

	/**
	 * The parameters are concatenated in condition order, the same order toSql writes the
	 * fragments, so the values match the placeholders position by position.
	 */
	public final List<Object> getValues() {
		final List<Object> params = new ArrayList<>();

		for (final Condition condition : conditions) {
			params.addAll(condition.getParams());
		}

		return params;
	}

	/**
	 * Returns null for an empty group so that callers adding it through add contribute nothing.
	 */
	public final Condition toCondition() {
		if (conditions.isEmpty()) {
			return null;
		}

		return new Condition(this);
	}
}
