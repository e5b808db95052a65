/*
 * Declares an empty package-private class; creating one runs only the default constructor.
 */
package com.zensario.css;

final class CssUtils {
}
