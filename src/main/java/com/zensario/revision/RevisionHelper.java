/*
 * Declares a final class with no members.
 */
package com.zensario.revision;

public final class RevisionHelper {
}
