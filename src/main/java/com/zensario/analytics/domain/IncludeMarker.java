/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.zensario.analytics.domain;

final class IncludeMarker {
}
