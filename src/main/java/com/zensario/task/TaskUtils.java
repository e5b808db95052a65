/*
 * Declares an empty final class in the task package with no members.
 */
package com.zensario.task;

public final class TaskUtils {
}
