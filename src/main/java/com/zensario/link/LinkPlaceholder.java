/*
 * Declares an empty final class with no fields or methods.
 */
package com.zensario.link;

public final class LinkPlaceholder {
}
