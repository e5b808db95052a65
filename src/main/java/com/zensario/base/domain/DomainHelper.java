/*
 * Holds no members; it only declares an empty final class.
 */
package com.zensario.base.domain;

public final class DomainHelper {
}
