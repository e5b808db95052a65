/*
 * Declares an empty final class with no fields or methods.
 */
package com.zensario.app;

public final class AppPlaceholder {

}
