/*
 * Declares an empty final class with no members or behavior.
 */
package com.zensario.bootstrap;

public final class Placeholder { }
