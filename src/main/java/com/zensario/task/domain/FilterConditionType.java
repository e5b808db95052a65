/*
 * Six constants naming filter condition kinds, with no fields or methods.
 */
package com.zensario.task.domain;

public enum FilterConditionType {

	CHANNEL,
	CREATOR,
	ASSIGNEE,
	TASK_TYPE,
	CATEGORY,
	GROUP

}
