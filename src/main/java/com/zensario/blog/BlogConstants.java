/*
 * Declares a final class that has no members at all.
 */
package com.zensario.blog;

public final class BlogConstants {
}
