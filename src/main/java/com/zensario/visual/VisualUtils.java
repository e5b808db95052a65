/*
 * Declares an empty final class with no members or behavior.
 */
package com.zensario.visual;

public final class VisualUtils {
}
