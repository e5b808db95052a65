/*
 * Two constants, DESK and FORUM, with no fields or methods.
 */
package com.zensario.task.domain;

public enum DeskMode {

	DESK,
	FORUM;

}
