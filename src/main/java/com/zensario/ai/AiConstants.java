/*
 * Declares an empty final class with no members.
 */
package com.zensario.ai;

public final class AiConstants {
}
