/*
 * Names four kinds of user preference, such as task mode and task filter.
 */
package com.zensario.base.domain;

public enum UserPreferenceType {
	EDITOR_USER_SETTING,
	PROJECT_SORT_KEY,
	TASK_MODE,
	TASK_FILTER
}
