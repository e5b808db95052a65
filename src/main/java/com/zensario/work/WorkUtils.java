/*
 * Declares a final class in the work package with no members.
 */
package com.zensario.work;

public final class WorkUtils {
}
