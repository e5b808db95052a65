/*
 * Declares a single task mode, DESK; its constructor argument is not stored.
 */
package com.zensario.task.domain;

public enum TaskMode {

	DESK(0),

	;

	TaskMode(int value) {
	}

}
