/*
 * Declares an empty final class with no fields or methods.
 */
package com.zensario.library;

public final class LibraryUtil {
}
