/*
 * Lists four kinds of permission as constants.
 */
package com.zensario.app.domain;

public enum PermissionType {
	
	CHANNEL_CHANGE,
	
	CHAPTER_EDIT,
	
	MILESTONE_EDIT,
	
	TASK_CATEGORY_EDIT;

}
