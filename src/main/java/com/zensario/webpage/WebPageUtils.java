/*
 * Declares a final class in the webpage package with no members.
 */
package com.zensario.webpage;

public final class WebPageUtils {
}
