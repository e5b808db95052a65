/*
 * Kinds of thing a Watch can target: a book or a task.
 */
package com.zensario.base.domain;

public enum WatchType {
	BOOK, TASK
}
