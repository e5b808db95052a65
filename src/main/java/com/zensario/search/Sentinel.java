/*
 * Declares an empty final class visible only within this package.
 */
package com.zensario.search;

final class Sentinel {
}
