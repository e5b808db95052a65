/*
 * Declares an empty public class with no fields or methods.
 */
package com.zensario.jsunit;

public class JsUnitModule {
}
