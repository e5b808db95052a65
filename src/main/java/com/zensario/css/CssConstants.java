/*
 * Declares a final class with no fields or methods.
 */
package com.zensario.css;

public final class CssConstants {
}
