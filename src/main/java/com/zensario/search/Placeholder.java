/*
 * Declares an empty public final class with no members.
 */
package com.zensario.search;

public final class Placeholder {
}
