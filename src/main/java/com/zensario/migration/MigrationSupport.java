/*
 * Declares no fields or methods; the class body is empty.
 */
package com.zensario.migration;

public final class MigrationSupport {
}
